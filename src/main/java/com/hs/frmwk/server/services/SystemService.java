/*
 * Declares the operations a server exposes remotely: script evaluation, ping, document transfer,
 * multicast message and attachment delivery, row set access and naming. Every method returns void
 * and takes a ReturnCode; results come back through holder or HNetFile arguments filled by the
 * implementation. MulticastingJob drives the multicast methods through SystemServiceStub.
 */
package com.hs.frmwk.server.services;

import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetMarshalArrayList;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ObjectHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;

public interface SystemService {
	void eval(
	        String shellName,
	        String fnName,
	        ReturnCode error,
	        StringHolder out,
	        StringHolder err);
	
	void ping(ReturnCode error);

	void getDocumentProperties(
		String documentId,
		boolean recursive,
		String filter,
		ReturnCode error,
		HNetMarshalArrayList reply);

	void uploadDocument(
		String documentId,
		long existingFileSize,
		HNetFile hnf,
		ReturnCode rc);

	void downloadDocument(
		String documentId,
		long startPosition,
		ReturnCode returnCode,
		HNetFile hnf);

	void removeDocument(
	    String documentId,
	    String option,
	    ReturnCode returnCode);

	void sendMulticastMsg(
		int senderId,
		String messageId,
		HNetFile hnfMasterMsg,
		ReturnCode returnCode);

	/**
	 * filePos is the byte offset the data starts at; MulticastingJob passes the verified cached
	 * size or 0, with an HNetFile whose store begins at that same offset.
	 */
	void sendMulticastAttachment(
		int senderId,
		String messageId,
		int attachmentId,
		long filePos,
		HNetFile hnfAttachment,
		ReturnCode returnCode);

	/**
	 * MulticastingJob calls this only for an attachment with earlier failures, and resumes only
	 * when both returned values are positive and the checksums match.
	 */
	void getCachedAttachmentInfo(
		int senderId,
		String messageId,
		int attachmentId,
		ReturnCode returnCode,
		LongHolder fileSize,
		LongHolder checksumByAdler32);

	void getXmlRowSetFile(
	    String key,
	    String key2,
	    ObjectHolder objh,
	    ReturnCode rc,
	    HNetFile hnf);

	void updateXmlRowSetFile(String key, HNetFile hnf, ReturnCode rc);

	void getRowSet(
	    String key,
	    String query,
	    ObjectHolder scrollable,
	    ReturnCode rc,
	    ObjectHolder rs);

	void updateRowSet(String key, ObjectHolder rs, ReturnCode rc);

    void dispatchMulticastMessage(String messageId, ReturnCode returnCode);

    void bindNamingObject(
        String path,
        ObjectHolder rinterface,
        ReturnCode rc);

    void lookupNamingObject(
        String path,
        ReturnCode rc,
        ObjectHolder rinterface);

    void removeNamingObject(String path, ReturnCode rc);
}
