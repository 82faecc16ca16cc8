package com.hs.frmwk.hrmi;

import com.hs.frmwk.hnet.transport.HNetChannel;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.hnet.transport.fs.HNetFileChannel;
import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.Parser;
import com.hs.frmwk.xml.dom.ParserImpl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class ConnectionSourceRepository
{
	static Logger logger =
		Logger.getLogger(ConnectionSourceRepository.class);

	// 최상위 경로/ID/서버정보.xml
	private static String multicastDir = null;

	/**
	 * Keyed by server id. Both maps stay null until addConnectionSource, loadMulticastInformation
	 * or a successful init sets them; the getters that call init do so only while the map is null.
	 */
	private static Hashtable<Integer, ConnectionSource> syncMap = null;
	// 동기방식의 connection 정보가 저장된 map

	private static Hashtable<Integer, ConnectionSource> asyncMap = null;
	// async 방식의 connection 정보가 저장된 map

	private static int localServerId = 0; // 현재 서버의 id 값

	private static QueueSource multicastOutQueueSource = null;
	// multicast 송신용 QueueSource

	private static QueueSource multicastInQueueSource = null;
	// multicast 수신용 QueueSource

	public static void main(String[] args) throws Exception
	{
		// Uses the in-memory naming context and binds empty tables under both map names before
		// loading.
		System.setProperty("java.naming.factory.initial", "com.hs.frmwk.naming.memory.MemoryInitialContextFactory");
		InitialContext context = new InitialContext();
		context.rebind("multicast.sync.conns", new Hashtable());
		context.rebind("multicast.async.conns", new Hashtable());

		ConnectionSourceRepository.loadMulticastInformation("C:\\temp\\multicast",
			"srvinfos.xml.example");
		// Yields the async chain for servers 0 and 1; the casts below expect file channels.
		ConnectionSource cs = ConnectionSourceRepository.getConnectionSource(new int[] { 0, 1}, false);
		HNetTransport trans = HNetTransportFactory.getFactory().getTransport(cs);
		HNetChannel channel = trans.getChannel();
		System.out.println("channel: " + channel + ": " + ((HNetFileChannel) channel).getTargetId());
		System.out.println("next: " + channel.getNext() + ": " + ((HNetFileChannel) channel.getNext()).getTargetId());
	}

	/**
	 * default constructor 생성시 private으로 선언해서 객체 생성을 방지한다. 이 클래스는 static 접근만을
	 * 통해서 사용된다.
	 */
	private ConnectionSourceRepository()
	{
	}

	/**
	 * 현재 동기 방식으로 사용하는 ConnectionSource 들을 새 map 에 복사한다.
	 * 
	 * @return 동기 방식으로 사용하는 ConnectionSource 들을 복사한 map
	 */
	public static Map cloneSyncMap()
	{
		// Copies entries only: values are the same ConnectionSource objects held in syncMap. No
		// init is attempted, so syncMap must already be set.
		Map cloneMap = new HashMap();
		Iterator it = syncMap.keySet().iterator();
		while (it.hasNext())
		{
			Integer key = (Integer) it.next();
			cloneMap.put(key, syncMap.get(key));
		}
		return cloneMap;
	}

	/**
	 * 비동기 방식으로 사용하는 ConnectionSource 들을 새 map 에 복사한다. ConnectionSource 자체는
	 * 복제하지 않는다.
	 * 
	 * @return 비동기 방식으로 사용하는 ConnectionSource 들을 복사한 map
	 */
	public static Map cloneAsyncMap()
	{
		// Same as cloneSyncMap: asyncMap must already be set, and values are shared, not cloned.
		Map cloneMap = new HashMap();
		Iterator it = asyncMap.keySet().iterator();
		while (it.hasNext())
		{
			Integer key = (Integer) it.next();
			cloneMap.put(key, asyncMap.get(key));
		}
		return cloneMap;
	}

	/**
	 * 최상위 경로를 얻는다. 설정되어 있지 않으면 initial context 에서 조회한다.
	 * 
	 * @return String : Multicast ID 경로 바로 위의 경로를 반환한다.
	 */
	public static String getMulticastDir()
	{
		// A failed lookup leaves the field null, so the next call tries init again.
		if (null == multicastDir)
		{
			init();
		}
		return multicastDir;
	}

	/**
	 * 현재 가동되고 있는 서버의 ID를 지정한다.
	 * 
	 * @param id
	 *            : 서버 식별 id
	 */
	public static void setLocalServerId(int id)
	{
		localServerId = id;
	}

	/**
	 * 현재 서버 ID를 가지고 온다.
	 * 
	 * @return int : 서버 식별 id
	 */
	public static int getLocalServerId()
	{
		return localServerId;
	}

	/**
	 * 특정 서버의 ConnectionSource를 가져오고자 할 때 이 메소드를 사용한다. TCP로 전송을 하고자 할 때
	 * TcpConnectionSource 나 MultipleTcpConnectionSource를 반환한다.
	 * Multicast 전송을 하고자 할 때에는 MulticastConnectionSource를 반환한다.
	 * 
	 * @param serverId
	 *            : 서버 식별 값.
	 * @param sync
	 *            : 동기 방식을 사용할 것인가? is it sync way?
	 * @return ConnectionSource : 동기 방식이면 복제본, 비동기 방식이면 원본. 없으면 null
	 */
	public static ConnectionSource getConnectionSource(int serverId, boolean sync)
	{
		ConnectionSource cs = null;
		ConnectionSource csOrg = null;
		if (sync)
		{
			csOrg = getSyncConnectionSource(serverId);
		}
		else
		{
			csOrg = getAsyncConnectionSource(serverId);
		}
		if (null != csOrg)
		{
			// Sync callers get their own copy to link or change; async callers get the stored
			// instance, so setNext on it changes the repository entry.
			if (sync)
			{
				cs = csOrg.cloneSource();
			}
			else
			{
				cs = csOrg;
			}
		}
		return cs;
	}

	/**
	 * ConnectionSource들을 그 전달받은 server id 순서대로 링크시켜서 반환한다.
	 * 각 서버의 커넥션을 다 복제해서 리턴해주고 마지막 노드의 next 는 채워주지 않는다.
	 * 
	 * 예를들면 server id 가 1,2,3이 존재할 경우 1의 next 는 2, 2 의 next 는 3, 3의 next 는 null 이 된다.
	 * 
	 * @param serverIds
	 *            : 서버 식별 id
	 * @param sync
	 *            : 동기 방식을 사용할 것인가?
	 * @return ConnectionSource : serverIds 가 비어 있으면 null
	 */
	public static ConnectionSource getConnectionSource(int[] serverIds, boolean sync)
	{
		ConnectionSource cs = null;
		ConnectionSource csOrg = null;

		if (sync)
		{
			csOrg = getSyncConnectionSource(serverIds);
		}
		else
		{
			csOrg = getAsyncConnectionSource(serverIds);
		}
		if (null != csOrg)
		{
			// For sync the head of the already-cloned chain goes through cloneSource once more;
			// async returns the chain built from clones as is.
			if (sync)
			{
				cs = csOrg.cloneSource();
			}
			else
			{
				cs = csOrg;
			}
		}
		return cs;
	}

	/**
	 * ConnectionSource들을 그 전달받은 serverIdList의 순서대로 링크시켜서 반환한다.
	 * 각 서버의 커넥션을 다 복제해서 리턴해주고 마지막 노드의 next 는 채워주지 않는다.
	 * 
	 * @param serverIdList
	 *            : 서버 식별 id 의 List
	 * @param sync
	 *            : 동기 방식을 사용할 것인가?
	 * @return ConnectionSource : serverIdList 가 비어 있으면 null
	 */
	public static ConnectionSource getConnectionSource(List serverIdList, boolean sync)
	{
		int len = serverIdList.size();
		int[] serverIds = new int[len];
		int index = 0;
		Iterator it = serverIdList.iterator();
		// Elements must be Integer; the index check keeps the copy within the size read above.
		while (it.hasNext() && index < len)
		{
			serverIds[index++] = ((Integer) it.next()).intValue();
		}
		return getConnectionSource(serverIds, sync);
	}

	/**
	 * 현재 서버를 제외한 모든 서버의 ConnectionSource 를 복제해서 연결하여 반환한다.
	 * 
	 * @param sync
	 *            whether the connection source is used by sync or not.
	 * @return 자신의 서버를 제외한 서버들의 ConnectionSource 연결. 없으면 null
	 */
	public static ConnectionSource getBroadcastConnectionSource(boolean sync)
	{
		ConnectionSource cs = null;
		ConnectionSource csIt = null;
		// No init here: if the chosen map was never set, the result is null. Order follows the
		// Hashtable's key iteration, not server id order; example: ids 1, 2, 3 with local id 2
		// give clones of 1 and 3 linked in that iteration order.
		Map sourceMap = sync ? syncMap : asyncMap;
		if (null != sourceMap)
		{
			Iterator it = sourceMap.keySet().iterator();
			while (it.hasNext())
			{
				Integer serverId = (Integer) it.next();
				if (localServerId != serverId.intValue())
				{
					if (null == cs)
					{
						ConnectionSource first = (ConnectionSource) sourceMap.get(serverId);
						cs = first.cloneSource();
						csIt = cs;
					}
					else
					{
						ConnectionSource next = (ConnectionSource) sourceMap.get(serverId);
						ConnectionSource clone = next.cloneSource();
						csIt.setNext(clone);
						csIt = clone;
					}
				}
			}
		}

		return cs;
	}

	/**
	 * 동기 방식인 경우 특정 서버의 ConnectionSource를 Map 으로 부터 추출해서 반환한다.
	 * 
	 * @param serverId
	 *            : 서버 식별 id
	 * @return ConnectionSource : 서버에 접속하기 위한 정보들
	 */
	private static ConnectionSource getSyncConnectionSource(int serverId)
	{
		if (null == syncMap)
		{
			init();
		}
		// Without a map (no naming context) there is no source.
		ConnectionSource cs = (null == syncMap) ? null : syncMap.get(new Integer(serverId));
		// Do Not Clone in this level : clone can occur when connection
		return cs;
	}

	/**
	 * 동기 방식인 경우 전달받은 여러개의 서버에 대한 ConnectionSource 들을 복제해서 전달받은 id 의 순서대로
	 * 연결시켜서 반환한다.
	 * 
	 * @param serverIds
	 *            : 서버 식별 id
	 * @return ConnectionSource : id 의 순서대로 전달 받은 서버의 ConnectionSource 들의 연결
	 */
	private static ConnectionSource getSyncConnectionSource(int[] serverIds)
	{
		if (null == syncMap)
		{
			init();
		}
		ConnectionSource cs = null;
		int serverIdLen = serverIds.length;
		// An empty array gives null. Every id must be in syncMap, or the cloneSource call fails
		// with NullPointerException. A repeated id gets its own clone, so the chain reaches that
		// server twice.
		if (serverIdLen > 0)
		{
			ConnectionSource first = syncMap.get(new Integer(serverIds[0]));
			cs = first.cloneSource();
			ConnectionSource it = cs;
			for (int i = 1; i < serverIdLen; i++)
			{
				ConnectionSource next = syncMap.get(new Integer(serverIds[i]));
				ConnectionSource clone = next.cloneSource();
				it.setNext(clone);
				it = clone;
			}
		}
		return cs;
	}

	/**
	 * 비동기 방식인 경우 특정 서버의 ConnectionSource를 Map 으로 부터 추출해서 반환한다.
	 * 
	 * @param serverId
	 *            : 서버 식별 id
	 * @return ConnectionSource : 서버에 접속하기 위한 정보들
	 */
	private static ConnectionSource getAsyncConnectionSource(int serverId)
	{
		if (null == asyncMap)
		{
			init();
		}
		ConnectionSource cs = (null == asyncMap) ? null : asyncMap.get(new Integer(serverId));
		return cs;
	}

	/**
	 * 비동기 방식인 경우 전달받은 여러개의 서버에 대한 ConnectionSource 들을 복제해서 전달받은 id 의 순서대로
	 * 연결시켜서 반환한다.
	 * 
	 * @param serverIds
	 *            : 서버 식별 id
	 * @return ConnectionSource : id 의 순서대로 전달 받은 서버의 ConnectionSource 들의 연결
	 */
	private static ConnectionSource getAsyncConnectionSource(int[] serverIds)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("getAsyncConnectionSource() starts...");
		}
		if (null == asyncMap)
		{
			init();
		}
		ConnectionSource cs = null;
		int serverIdLen = serverIds.length;
		// Unlike the single-id lookup, every node here is a clone. The same rules as the sync
		// version hold for empty, missing and repeated ids.
		if (serverIdLen > 0)
		{
			ConnectionSource first = asyncMap.get(new Integer(serverIds[0]));
			cs = first.cloneSource();

			if (logger.isDebugEnabled())
			{
				logger.debug("The connection source (" + cs.getId() + "): " + cs);
			}
			ConnectionSource it = cs;
			for (int i = 1; i < serverIdLen; i++)
			{
				ConnectionSource next = asyncMap.get(new Integer(serverIds[i]));
				ConnectionSource clone = next.cloneSource();
				it.setNext(clone);
				if (logger.isDebugEnabled())
				{
					logger.debug("The next connection soruce (" + clone.getId() + "): " + clone);
				}
				it = clone;
			}
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("The final return connection source: " + cs);
		}
		return cs;
	}

	/**
	 * Multicast 요청을 위한 QueueSource를 대입한다.
	 * 
	 * @param qs
	 *            : multicast를 보내기 위한 QueueSource
	 */
	public static void setMulticastOutQueueSource(QueueSource qs)
	{
		multicastOutQueueSource = qs;
	}

	/**
	 * Multicast 요청을 보내기 위한 QueueSource를 가져온다.
	 * 
	 * @return multicast를 보내기 위한 QueueSource
	 */
	public static QueueSource getMulticastOutQueueSource()
	{
		return multicastOutQueueSource;
	}

	/**
	 * Multicast 요청을 위한 QueueSource를 대입한다.
	 * 
	 * @param qs
	 *            : multicast를 받기 위한 QueueSource
	 */
	public static void setMulticastInQueueSource(QueueSource qs)
	{
		multicastInQueueSource = qs;
	}

	/**
	 * Multicast 요청을 위한 QueueSource를 가져온다.
	 * 
	 * @return qs : multicast를 받기 위한 QueueSource
	 */
	public static QueueSource getMulticastInQueueSource()
	{
		return multicastInQueueSource;
	}

	public static void addConnectionSource(int serverId, boolean sync, ConnectionSource source)
	{
		if (sync)
		{
			if (null == syncMap)
			{
				syncMap = new Hashtable<Integer, ConnectionSource>();
			}
			// Replaces any source already stored for this id. A map created here is non-null, so
			// the getters no longer call init to load it from the naming context.
			syncMap.put(new Integer(serverId), source);
		}
		else
		{
			if (null == asyncMap)
			{
				asyncMap = new Hashtable<Integer, ConnectionSource>();
			}
			asyncMap.put(new Integer(serverId), source);
		}
	}

	/**
	 * Initial Context를 참조하여 최상위 디렉토리, 각 서버의 정보를 초기화해준다.
	 */
	private static void init()
	{
		try
		{
			// Lookups run in order; an exception stops the rest and is only logged, leaving those
			// fields as they were. A directory name not bound stops only its own lookup, and a map
			// already set (as by addConnectionSource) is kept.
			InitialContext context = new InitialContext();
			try
			{
				multicastDir = (String) context.lookup("multicast.dir");
			}
			catch (NamingException e)
			{
				logger.error("Cannot query multicast dir from initial context: " + e.getMessage());
			}
			if (null == syncMap)
				syncMap = (Hashtable<Integer, ConnectionSource>) context.lookup("multicast.sync.conns");
			if (null == asyncMap)
				asyncMap = (Hashtable<Integer, ConnectionSource>) context.lookup("multicast.async.conns");
		}
		catch (Exception e)
		{
			logger.error("Cannot query server(s) information from initial context: " + e.getMessage());
		}
	}

	/**
	 * 최상위 경로 값을 받고 하위 서버의 connection 정보를 저장한다. syncMap, asyncMap의 값을 초기화
	 * 한다.
	 * 
	 * @param multicastDirPath
	 *            : multicast 구현에 사용할 최상위 경로 위치
	 * @param multicastInfoPath
	 *            : 각 서버의 connection 정보를 포함하고 있는 파일 위치
	 */
	public static void loadMulticastInformation(String multicastDirPath, String multicastInfoPath)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Loading servers information: " + multicastInfoPath);
		}
		InitialContext context = null;
		try
		{
			// Without a context the maps are still loaded but not bound, and the directory name is
			// not published.
			context = new InitialContext();
		}
		catch (Exception e)
		{
			logger.warn("Cannot get initial context: " + e.getMessage());
		}

		// FIRST : CHECKS THE MULTICAST DIR
		if (null != multicastDirPath && !"".equals(multicastDirPath))
		{
			// This local File shadows the static field; the static value is filled only through
			// init from the bound name.
			File multicastDir = new File(multicastDirPath);
			try
			{
				multicastDir.mkdirs();
				// context 가 있으면 해당 context 에 정보 설정
				if (null != context)
					context.rebind("multicast.dir", multicastDir.getCanonicalPath());
			}
			catch (Exception e)
			{
				logger.error("Cannot make or bind multicast dir (" + multicastDir + "): " + e.getMessage());
			}
		}

		// SECOND : CHECKS THE MULTICAST INFO FILE
		File multicastInfoFile = new File(multicastInfoPath);
		// If the file is missing, the maps keep their current contents.
		if (multicastInfoFile.exists() && multicastInfoFile.isFile())
		{
			FileInputStream fis = null;
			BufferedInputStream bis = null;
			try
			{
				fis = new FileInputStream(multicastInfoFile);
				bis = new BufferedInputStream(fis);

				// xmlparser을 통해 각각의 connectioninfo를 가져옴
				Parser parser = new ParserImpl();
				parser.parse(bis);

				Element root = parser.getDocumentElement();
				Element servers = root.getChild("servers");
				int serverCount = servers.getChildCount();

				// Cleared in place rather than replaced, so every holder of these Hashtables sees
				// the new contents. An exception in the loop leaves only the servers read so far.
				if (null == syncMap)
				{
					syncMap = new Hashtable<Integer, ConnectionSource>();
				}
				else
				{
					syncMap.clear();
				}
				if (null == asyncMap)
				{
					asyncMap = new Hashtable<Integer, ConnectionSource>();
				}
				else
				{
					asyncMap.clear();
				}

				if (logger.isDebugEnabled())
				{
					logger.debug("serverCount: " + serverCount);
				}
				for (int i = 0; i < serverCount; ++i)
				{

					Element server = servers.childAt(i);
					int id = server.getIntAttribute("id");
					String address = server.getAttribute("address");
					int gpport1 = server.getIntAttribute("gpport1");
					int gpport2 = server.getIntAttribute("gpport2");
					// Raising gpport2 to at least gpport1 makes the range start at gpport1.
					// Example: 7000 and 7003 give ports 7000 to 7003; 7000 and 0 give just 7000.
					gpport2 = Math.max(gpport1, gpport2);

					int[] ports = makePortArray(gpport1, gpport2);

					// Set Branch sync connection
					if (ports.length < 2)
					{
						TcpConnectionSource syncConn = new TcpConnectionSource(address, gpport1);
						syncMap.put(new Integer(id), syncConn);
					}
					else
					{
						MultipleTcpConnectionSource syncConn = new MultipleTcpConnectionSource(address, ports);
						syncMap.put(new Integer(id), syncConn);
					}
					// Set Branch Multicast connection
					MulticastConnectionSource asyncConn = new MulticastConnectionSource(id);
					// A repeated id in the file overwrites the earlier entry in both maps.
					asyncMap.put(new Integer(id), asyncConn);
					logger.info("Server Info added: " + id);
				}
				if (null != context)
				{
					// A naming error is only logged; the maps loaded above stay in use in this
					// class.
					try
					{
						context.rebind("multicast.sync.conns", syncMap);
						context.rebind("multicast.async.conns", asyncMap);
					}
					catch (NamingException ne)
					{
						logger.warn("Cannot bind: " + ne.getMessage());
					}
				}
			}
			catch (Exception e)
			{
				logger.warn("Cannot initialize server(s) information!", e);
				e.printStackTrace();
			}
			finally
			{
				if (null != bis)
				{
					try
					{
						bis.close();
					}
					catch (Exception e)
					{
					}
				}
				if (null != fis)
				{
					try
					{
						fis.close();
					}
					catch (Exception e)
					{
					}
				}
			}
		}

	}

	/**
	 * 두 포트 사이(양 끝 포함)의 모든 포트를 오름차순 배열로 만든다.
	 */
	private static int[] makePortArray(int start, int through)
	{
		// Inclusive and ascending whichever argument is larger. Example: (7003, 7000) gives 7000,
		// 7001, 7002, 7003; equal values give one port.
		int[] ports = null;
		if (start < through)
		{
			int len = through - start + 1;
			ports = new int[len];
			int index = 0;
			for (int i = start; i <= through; i++)
			{
				ports[index++] = i;
			}
		}
		else
		{
			int len = start - through + 1;
			ports = new int[len];
			int index = 0;
			for (int i = through; i <= start; i++)
			{
				ports[index++] = i;
			}
		}
		return ports;
	}
}
