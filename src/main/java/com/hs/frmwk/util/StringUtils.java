package com.hs.frmwk.util;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

/**
 * 字符串处理工具类.
 */
public class StringUtils {
    //<editor-fold defaultstate="collapsed" desc="合并操作">

    /**
     * 合并 List 中的字符串.
     *
     * @param strList   待合并的 List.
     * @param splitChar 分隔符.
     * @return 合并后的字符串, 如果 List 为 null, 则返回 null.
     */
    public static String join(java.util.List strList, String splitChar) {
        if (null == strList) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        java.util.Iterator it = strList.iterator();
        boolean isFirst = true;

        while (it.hasNext()) {
            if (!isFirst) {
                sb.append(splitChar);
            } else {
                isFirst = false;
            }

            // Elements must be non-null; the text joined is whatever their toString() returns.
            sb.append(it.next().toString());
        }

        return sb.toString();
    }

    /**
     * 合并字符串数组.
     *
     * @param strArr    待合并的字符串数组.
     * @param splitChar 分隔符.
     * @return 合并后的字符串, 如果数组为 null, 则返回 null.
     */
    public static String join(String[] strArr, String splitChar) {
        if (null == strArr) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        int len = strArr.length;

        for (int i = 0; i != len; i++) {
            if (0 != i) {
                sb.append(splitChar);
            }

            // A null entry is appended as the text "null".
            sb.append(strArr[i]);
        }

        return sb.toString();
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="分隔操作">

    /**
     * 取分隔后的结果数组.
     *
     * @param str   待分隔的字符串.
     * @param delim 分隔字符串所使用的字符串.
     * @return 分隔后的结果数组, 如果待分隔的字符串为 null, 则返回空数组, 数组长度为 0.
     */
    public static String[] split(String str, String delim) {
        if (null == str) {
            return new String[0];
        }

        String[] tokens = null;
        java.util.ArrayList list = new java.util.ArrayList();
        split(str, delim, list);
        int count = list.size();

        tokens = new String[count];

        for (int i = 0; i != count; i++) {
            tokens[i] = (String)list.get(i);
        }

        return tokens;
    }

    /**
     * 取分隔后的整型结果数组.
     *
     * @param str   待分隔的字符串.
     * @param delim 分隔字符串所使用的字符串.
     * @return 分隔后的结果数组, 如果待分隔的字符串为 null, 则返回空数组, 数组长度为 0.
     */
    public static int[] splitAsInteger(String str, String delim) {
        if (null == str) {
           return new int[0];
        }

        String[] sa = split(str, delim);
        int len = (null == sa) ? 0 : sa.length;
        int[] na = new int[len];

        for (int i=0; i < len; i ++) {
            try {
                // Entries are not trimmed: " 1", "" and "x" all become 0, as does a number outside
                // the int range.
                na[i] = Integer.parseInt(sa[i]);
            } catch (NumberFormatException nfe) {
                na[i] = 0;
            }
        }

        return na;
    }

    /**
     * 取分隔后的 LONG 结果数组.
     *
     * @param str   待分隔的字符串.
     * @param delim 分隔字符串所使用的字符串.
     * @return 分隔后的结果数组, 如果待分隔的字符串为 null, 则返回空数组, 数组长度为 0.
     */
    public static long[] splitAsLong(String str, String delim) {
        if (null == str) {
           return new long[0];
        }

        String[] sa = split(str, delim);
        int len = (null == sa) ? 0 : sa.length;
        long[] na = new long[len];

        for (int i=0; i < len; i ++) {
            try {
                // As for int: entries that do not parse or are out of range become 0.
                na[i] = Long.parseLong(sa[i]);
            } catch (NumberFormatException nfe) {
                na[i] = 0;
            }
        }

        return na;
    }

    /**
     * 取分隔后的双精度浮点型结果数组.
     *
     * @param str   待分隔的字符串.
     * @param delim 分隔字符串所使用的字符串.
     * @return 分隔后的结果数组, 如果待分隔的字符串为 null, 则返回空数组, 数组长度为 0.
     */
    public static double[] splitAsDouble(String str, String delim) {
        if (null == str) {
           return new double[0];
        }

        String[] sa = split(str, delim);
        int len = (null == sa) ? 0 : sa.length;
        double[] na = new double[len];

        for (int i=0; i < len; i ++) {
            try {
                // Entries that do not parse become 0; unlike the integer versions, parseDouble
                // accepts surrounding whitespace.
                na[i] = Double.parseDouble(sa[i]);
            } catch (NumberFormatException nfe) {
                na[i] = 0d;
            }
        }

        return na;
    }

    /**
     * 取分隔后的逻辑型结果数组.
     *
     * @param str   待分隔的字符串.
     * @param delim 分隔字符串所使用的字符串.
     * @return 分隔后的结果数组, 如果待分隔的字符串为 null, 则返回空数组, 数组长度为 0.
     */
    public static boolean[] splitAsBoolean(String str, String delim) {
        if (null == str) {
           return new boolean[0];
        }

        String[] sa = split(str, delim);
        int len = (null == sa) ? 0 : sa.length;
        boolean[] ba = new boolean[len];

        for (int i=0; i < len; i ++) {
            // True only for entries starting with T or t: "true" and "T" give true, "yes" and "1"
            // give false.
            ba[i] = sa[i].toUpperCase().startsWith("T");
        }

        return ba;
    }

    /**
     * 取分隔后的结果集.
     *
     * @param str   待分隔的字符串.
     * @param delim 分隔字符串所使用的字符串.
     * @param resultList 分隔后的结果集.
     */
    public static void split(String str, String delim, java.util.List resultList) {
        // A null str adds nothing; any other str adds at least one element.
        if (null == str) {
            return ;
        }

        int delimLen = (null == delim) ? 0 : delim.length();

        // With a null or empty delimiter the whole string becomes a single element.
        if (delimLen > 0) {
            int offset = str.indexOf(delim);

            // Empty pieces are kept: "a,,b," split on "," gives "a", "", "b", "".
            while (-1 != offset) {
                resultList.add(str.substring(0, offset));
                str = str.substring(offset + delimLen);
                offset = str.indexOf(delim);
            }
        }

        // The remainder after the last delimiter is added even when it is empty.
        resultList.add(str);
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="替换操作">

    /**
     * 将字符串中制定的分隔字符替换为另一指定的分隔字符.
     *
     * @param source  原字符串.
     * @param find    需要被替换的字符.
     * @param replace 将被替换成的字符.
     * @return 替换后的字符串, 如果原字符串为 null, 则返回 null.
     */
    public static String replace(String source, char find, char replace) {
        if (null == source) {
            return null;
        }

        int offset = source.indexOf(find);

        if (-1 != offset) {
            int start = 0;
            StringBuffer sb = new StringBuffer(source);

            // Offsets are searched in the unchanged source; this holds because replacing one char
            // with one char keeps every position in place.
            while (-1 != offset) {
                sb.setCharAt(offset, replace);
                start = offset + 1;
                offset = source.indexOf(find, start);
            }

            return sb.toString();
        } else {
            return source;
        }
    }

    /**
     * 将字符串中制定的分隔字符替换为另一指定的字符串.
     *
     * @param source  原字符串.
     * @param find    需要被替换的字符.
     * @param replace 将被替换成的字符串.
     * @return 替换后的字符串, 如果原字符串为 null, 则返回 null.
     */
    public static String replace(String source, char find, String replace) {
        if (null == source) {
            return null;
        }

        int offset = source.indexOf(find);

        if (-1 != offset) {
            int start = 0;
            StringBuffer sb = new StringBuffer();

            while (-1 != offset) {
                sb.append(source.substring(start, offset));
                sb.append(replace);
                start = offset + 1;
                offset = source.indexOf(find, start);
            }

            sb.append(source.substring(start));

            return sb.toString();
        } else {
            return source;
        }
    }

    /**
     * 将字符串中制定的分隔字符串替换为另一指定的字符串.
     *
     * @param source  原字符串.
     * @param find    需要被替换的字符串.
     * @param replace 将被替换成的字符串.
     * @return 替换后的字符串, 如果原字符串为 null, 则返回 null.
     */
    public static String replace(String source, String find, String replace) {
        if (null == source) {
            return null;
        }

        int offset = source.indexOf(find);

        // An empty find string would match at the same offset forever; the source stays as it is.
        if (-1 != offset && find.length() > 0) {
            int findLen = find.length();
            int start = 0;
            StringBuffer sb = new StringBuffer();

            // Matches do not overlap: the search resumes after the whole match, so replacing "aa"
            // in "aaa" touches only the first two characters.
            while (-1 != offset) {
                sb.append(source.substring(start, offset));
                sb.append(replace);
                start = offset + findLen;
                offset = source.indexOf(find, start);
            }

            sb.append(source.substring(start));

            return sb.toString();
        } else {
            return source;
        }
    }

    /**
     * 将字符串中制定的一系列分隔字符替换为另一系列指定的字符.
     * 各字符替换是按顺序来的.
     *
     * @param source   原字符串.
     * @param finds    需要被替换的字符数组.
     * @param replaces 将被替换成的字符数组.
     * @return 替换后的字符串, 如果原字符串为 null, 则返回 null.
     */
    public static String replace(String source, char[] finds, char[] replaces) {
        if (null == source) {
            return null;
        }

        // replaces must be at least as long as finds. Pairs apply one after another, so later
        // pairs see earlier output: finds {'a','b'} with replaces {'b','c'} turns "ab" into "cc".
        int findLen = finds.length;

        for (int i=0; i != findLen; i ++) {
            source = replace(source, finds[i], replaces[i]);
        }

        return source;
    }

    /**
     * 将字符串中制定的一系列分隔字符替换为另一系列指定的字符串.
     * 各字符串替换是按顺序来的.
     *
     * @param source   原字符串.
     * @param finds    需要被替换的字符数组.
     * @param replaces 将被替换成的字符串数组.
     * @return 替换后的字符串, 如果原字符串为 null, 则返回 null.
     */
    public static String replace(String source, char[] finds, String[] replaces) {
        if (null == source) {
            return null;
        }

        // Same ordering rule as the char[] version: each pair works on the previous result.
        int findLen = finds.length;

        for (int i=0; i != findLen; i ++) {
            source = replace(source, finds[i], replaces[i]);
        }

        return source;
    }

    /**
     * 将字符串中制定的一系列分隔字符串替换为另一系列指定的字符串.
     * 各字符串替换是按顺序来的.
     *
     * @param source   原字符串.
     * @param finds    需要被替换的字符串数组.
     * @param replaces 将被替换成的字符串数组.
     * @return 替换后的字符串, 如果原字符串为 null, 则返回 null.
     */
    public static String replace(String source, String[] finds, String[] replaces) {
        if (null == source) {
            return null;
        }

        // Same ordering rule as the char[] version: each pair works on the previous result.
        int findLen = finds.length;

        for (int i=0; i != findLen; i ++) {
            source = replace(source, finds[i], replaces[i]);
        }

        return source;
    }

    /**
     * 替换指定字符串.
     *
     * @param srcString 要改变的字符串.
     * @param repKey 用于替换的字符.
     * @param repStr 替换成的字符.
     * @param isAll 是否替换所有的字符.
     * @return String 目标字符串.
     */
    public static String replace(String srcString, String repKey, String repStr, boolean isAll) {
        if (srcString == null
                || srcString.length() <= 0 || null == repKey
                || repKey.length() <= 0 || null == repStr) {
            return srcString;
        }

        int idx = srcString.indexOf(repKey);

        if (idx != -1) {
            int startIdx = 0;
            int findLen = repKey.length();
            StringBuffer retStrBuffer = new StringBuffer(srcString.length());

            // The body always runs once for the first match; with isAll false the loop stops
            // there, so only the first occurrence is replaced.
            do {
                retStrBuffer.append(srcString.substring(startIdx, idx));
                retStrBuffer.append(repStr);
                startIdx = idx + findLen;
                idx = srcString.indexOf(repKey, startIdx);
            } while (((idx != -1) && isAll));

            retStrBuffer.append(srcString.substring(startIdx));

            return retStrBuffer.toString();
        } else {
            return srcString;
        }
    }

    /**
     * 替换指定字符串.
     *
     * @param srcString 要改变的字符串.
     * @param startStr 开始字符.
     * @param endStr 结尾字符.
     * @param repStr 替换成的字符.
     * @param isAll 是否替换所有的字符.
     * @return String 目标字符串.
     */
    public static String replace(
            String srcString,
            String startStr, String endStr, String repStr,
            boolean isAll) {
        // srcString, startStr and endStr must be non-null. The span from startStr through the
        // first endStr after it, both included, is replaced: "a[x]b[y]c" with "[", "]", "-" gives
        // "a-b[y]c", or "a-b-c" with isAll.
        int iStart = srcString.indexOf(startStr);
        int iNext = iStart + startStr.length();
        // 未找到开始字符时不再查找结尾字符
        int iEnd = (iStart >= 0) ? srcString.substring(iNext).indexOf(endStr) : -1;
        String returnStr = srcString;

        if (iStart >= 0 && iEnd >= 0) {
            StringBuffer sbTemp = new StringBuffer(srcString.length());
            // iNext now points just past endStr, that is past the whole matched span.
            iNext += iEnd + endStr.length();
            sbTemp.append(srcString.substring(0, iStart));
            sbTemp.append(repStr);
            sbTemp.append(srcString.substring(iNext));
            returnStr = sbTemp.toString();
            sbTemp = null;

            if (isAll) {
                // Each recursion replaces one more span, in the text after the inserted repStr.
                returnStr = returnStr.substring(0, iStart + repStr.length())
                        + replace(srcString.substring(iNext), startStr, endStr, repStr, isAll);
            }
        }

        return returnStr;
    }

    /**
     * 替换字符串中的参数占位符 {@literal ${paramName} } 为从 System 属性中获取的同名属性值.
     *
     * @param source 待替换的字符串.
     * @return 参数占位符替换后的字符串, 如果原字符串为 null, 则返回 null.
     */
    public static String replaceByProperties(String source) {
        if (null == source) {
            return null;
        }

        String startFlag = "${", endFlag = "}";
        int start = source.indexOf(startFlag);

        while (-1 != start) {
            int end = source.indexOf(endFlag, start + 2);

            // An unclosed "${" ends the scan and leaves the rest of the string as it is.
            if (end > 0) {
                String propName = source.substring(start + 2, end);
                String propValue = System.getProperty(propName);

                if (null != propValue) {
                    int propValueLen = propValue.length();

                    source = new StringBuffer(source.length())
                            .append(source.substring(0, start))
                            .append(propValue)
                            .append(source.substring(end + 1))
                            .toString();
                    // Resuming after the inserted value keeps placeholders inside a property value
                    // from being expanded: with a="${b}", "x${a}" becomes "x${b}".
                    start = source.indexOf(startFlag, start + propValueLen);
                } else {
                    // Unknown names stay in the text as written; the scan continues after their
                    // closing brace.
                    start = source.indexOf(startFlag, end + 1);
                }
            } else {
                break ;
            }
        }

        return source;
    }

    /**
     * 替换字符串中的参数占位符 {@literal ${paramName} } 为从给定 Properties 中获取的同名属性值.
     *
     * @param source 待替换的字符串.
     * @param props Properties Map 对象.
     * @return 参数占位符替换后的字符串, 如果原字符串为 null, 则返回 null.
     */
    public static String replaceByProperties(String source, java.util.Properties props) {
        if (null == source) {
            return null;
        }

        String startFlag = "${", endFlag = "}";
        int start = source.indexOf(startFlag);

        while (-1 != start) {
            int end = source.indexOf(endFlag, start + 2);

            if (end > 0) {
                String propName = source.substring(start + 2, end);
                // props must be non-null; getProperty also consults the defaults of props.
                String propValue = props.getProperty(propName);

                if (null != propValue) {
                    int propValueLen = propValue.length();

                    source = new StringBuffer(source.length())
                            .append(source.substring(0, start))
                            .append(propValue)
                            .append(source.substring(end + 1))
                            .toString();
                    // Same rule as above: placeholders inside an inserted value are left as they
                    // are.
                    start = source.indexOf(startFlag, start + propValueLen);
                } else {
                    start = source.indexOf(startFlag, end + 1);
                }
            } else {
                break ;
            }
        }

        return source;
    }

    /**
     * 将字符串中从前算起第一个制定的分隔字符替换为另一指定的字符.
     *
     * @param source  原字符串.
     * @param find    需要被替换的字符.
     * @param replace 将被替换成的字符.
     * @return 替换后的字符串.
     */
    public static String replaceFirst(String source, char find, char replace) {
        // source must not be null here, unlike in the replace overloads.
        int offset = source.indexOf(find);

        if (-1 != offset) {
            StringBuffer sb = new StringBuffer(source);
            sb.setCharAt(offset, replace);

            return sb.toString();
        } else {
            return source;
        }
    }

    /**
     * 将字符串中从前算起第一个制定的分隔字符替换为另一指定的字符串.
     *
     * @param source  原字符串.
     * @param find    需要被替换的字符.
     * @param replace 将被替换成的字符串.
     * @return 替换后的字符串.
     */
    public static String replaceFirst(String source, char find, String replace) {
        int offset = source.indexOf(find);

        if (-1 != offset) {
            StringBuffer sb = new StringBuffer();
            sb.append(source.substring(0, offset));
            sb.append(replace);
            sb.append(source.substring(offset + 1));

            return sb.toString();
        } else {
            return source;
        }
    }

    /**
     * 将字符串中从前算起第一个制定的分隔字符串替换为另一指定的字符串.
     *
     * @param source  原字符串.
     * @param find    需要被替换的字符串.
     * @param replace 将被替换成的字符串.
     * @return 替换后的字符串.
     */
    public static String replaceFirst(String source, String find, String replace) {
        int offset = source.indexOf(find);

        if (-1 != offset) {
            int findLen = find.length();
            int start = 0;
            StringBuffer sb = new StringBuffer();
            sb.append(source.substring(start, offset));
            sb.append(replace);
            sb.append(source.substring(offset + findLen));

            return sb.toString();
        } else {
            return source;
        }
    }

    /**
     * 将字符串中从末尾算起的第一个制定的分隔字符替换为另一指定的字符.
     *
     * @param source  原字符串.
     * @param find    需要被替换的字符.
     * @param replace 将被替换成的字符.
     * @return 替换后的字符串.
     */
    public static String replaceLast(String source, char find, char replace) {
        int offset = source.lastIndexOf(find);

        if (-1 != offset) {
            StringBuffer sb = new StringBuffer(source);
            sb.setCharAt(offset, replace);

            return sb.toString();
        } else {
            return source;
        }
    }

    /**
     * 将字符串中从末尾算起的第一个制定的分隔字符替换为另一指定的字符串.
     *
     * @param source  原字符串.
     * @param find    需要被替换的字符.
     * @param replace 将被替换成的字符串.
     * @return 替换后的字符串.
     */
    public static String replaceLast(String source, char find, String replace) {
        int offset = source.lastIndexOf(find);

        if (-1 != offset) {
            StringBuffer sb = new StringBuffer();
            sb.append(source.substring(0, offset));
            sb.append(replace);
            sb.append(source.substring(offset + 1));

            return sb.toString();
        } else {
            return source;
        }
    }

    /**
     * 将字符串中从末尾算起的第一个制定的分隔字符串替换为另一指定的字符串.
     *
     * @param source  原字符串.
     * @param find    需要被替换的字符串.
     * @param replace 将被替换成的字符串.
     * @return 替换后的字符串.
     */
    public static String replaceLast(String source, String find, String replace) {
        int offset = source.lastIndexOf(find);

        if (-1 != offset) {
            int findLen = find.length();
            int start = 0;
            StringBuffer sb = new StringBuffer();
            sb.append(source.substring(start, offset));
            sb.append(replace);
            sb.append(source.substring(offset + findLen));

            return sb.toString();
        } else {
            return source;
        }
    }

    /**
     * 根据给定的格式, 对字符串中的占位标识符按顺序进行替换, 等同于 C 语言的 sprintf
     * 函数, 占位标识符为 "%s", 数目及顺序应该与值数组一一对应.
     *
     * @param fmt 格式字符串.
     * @param values 值数组.
     * @return 替换后的字符串.
     */
    public static String format(String fmt, String[] values) {
        StringBuffer buffer = new StringBuffer();
        int start = 0, offset = -1;

        // Each value fills the next "%s" in fmt; values past the last "%s" are dropped and surplus
        // "%s" stay as written: format("%s-%s-%s", {"a","b"}) gives "a-b-%s". A value that
        // contains "%s" is not scanned again.
        for (int i=0; i < values.length; i ++) {
            offset = fmt.indexOf("%s", start);

            if (-1 != offset) {
                buffer.append(fmt.substring(start, offset));
                buffer.append(values[i]);
                start = offset + 2;
                offset = -1;
            }
        }

        buffer.append(fmt.substring(start));

        return buffer.toString();
    }

    /**
     * 转换指定字符串到数字数组.<br/>
     * 字符串格式: 1,2,3,4-6,7 展开后为: 1,2,3,4,5,6,7.
     *
     * @param numberRange - 数字段
     * @return 字符串格式代表范围内的整型数组
     */
    public static int[] parseNumberRange(String numberRange) {
        if (null == numberRange) {
            return new int[0];
        }

        int[] numArr = null;
        java.util.ArrayList numList = new java.util.ArrayList();

        String[] tempArr = split(numberRange, ",");
        int tempArrLen = (null == tempArr) ? 0 : tempArr.length;

        for (int i = 0; i < tempArrLen; i ++) {
            String tempItem = tempArr[i];
            int offset = tempItem.indexOf('-');

            // offset > 0 rather than >= 0, so a leading '-' is read as a negative single number:
            // "-3" gives -3, while "-3-2" fails to parse and is dropped.
            if (offset > 0) {
                String tempStartNum = tempItem.substring(0, offset);
                String tempThroughNum = tempItem.substring(offset + 1);

                // Items that do not parse as int are skipped without notice.
                try {
                    Integer startNum = new Integer(tempStartNum.trim());
                    Integer throughNum = new Integer(tempThroughNum.trim());
                    int start = startNum.intValue();
                    int through = throughNum.intValue();

                    // Bounds may come in either order and both are included: "4-6" and "6-4" both
                    // give 4, 5, 6, and "3-3" gives 3.
                    if (start < through) {
                        for (int j = start; j <= through; j ++) {
                            numList.add(new Integer(j));
                        }
                    } else {
                        for (int j = through; j <= start; j ++) {
                            numList.add(new Integer(j));
                        }
                    }
                } catch (Exception e) {
                    ;
                }
            } else {
                try {
                    Integer tempNum = new Integer(tempItem.trim());
                    numList.add(tempNum);
                } catch (Exception e) {
                    ;
                }
            }
        }

        // Duplicates across items are kept, in input order: "1,1-2" gives 1, 1, 2.
        int numListLen = numList.size();
        numArr = new int[numListLen];

        java.util.Iterator it = numList.iterator();

        for (int i = 0; it.hasNext(); i ++) {
            numArr[i] = ((Integer) it.next()).intValue();
        }

        return numArr;
    }

    /**
     * 按字节长度截取字符串, 大于 0xFF 的字符按 2 个字节计算.
     *
     * @param src       原字符串.
     * @param start     起始字节位置.
     * @param len       截取的字节长度.
     * @param asCString 是否在结果末尾追加一个 0 字节.
     * @return 截取后的字节数组, 如果原字符串为 null, 则返回空数组.
     */
    public static byte[] subbytes(String src, int start, int len, boolean asCString) {
        if (null == src) {
            return new byte[0];
        }

        StringBuffer sbTemp = new StringBuffer(len);
        int tlen = 0;
        CharacterIterator it = new StringCharacterIterator(src);
        char c;

        // Characters are skipped until the counted width passes start; the character that crosses
        // it becomes the first one kept, so a two-unit character straddling start is kept whole.
        // When src is narrower than start, nothing is kept.
        if (start > 0) {
            int ts = 0;

            for (c = it.first(); c != CharacterIterator.DONE; c = it.next()) {
                if (c > '\u00ff') {
                    ts += 2;
                } else {
                    ts ++;
                }

                if (ts > start) {
                    break;
                }
            }
        } else {
            c = it.first();
        }

        for (; c != CharacterIterator.DONE; c = it.next()) {
            if (c > '\u00ff') {
                tlen += 2;
            } else {
                tlen ++;
            }

            // A character that would pass len is dropped whole rather than split, so the result
            // can be shorter than len.
            if (tlen > len) {
                break;
            }

            sbTemp.append(c);
        }

        if (asCString) {
            // getBytes uses the platform default charset, so the byte count returned can differ
            // from the width counted above.
            byte[] tempBytes = sbTemp.toString().getBytes();
            // The extra last byte keeps its default value 0, which serves as the C-style
            // terminator.
            byte[] bytes = new byte[tempBytes.length + 1];
            System.arraycopy(tempBytes, 0, bytes, 0, tempBytes.length);

            return bytes;
        }

        return sbTemp.toString().getBytes();
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="HTML 转换操作">

    /**
     * 把一个普通字符串转换成HTML文本.
     *
     * @param  nonHtmlSrc - 需要转换的普通文本
     * @return 转换后的 HTML文本
     */
    public static String escapeHTML(String nonHtmlSrc) {
        if (null == nonHtmlSrc) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        int n = nonHtmlSrc.length();

        for (int i = 0; i < n; i ++) {
            char c = nonHtmlSrc.charAt(i);

            // Only these four characters are escaped; single quotes pass through unchanged.
            if ('<' == c) {
                sb.append("&lt;"); // "&#60;"
            } else if ('>' == c) {
                sb.append("&gt;"); // "&#62;"
            } else if ('&' == c) {
                sb.append("&amp;"); // "&#38;"
            } else if ('"' == c) {
                sb.append("&quot;"); // "&#34;"
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * 把一段 HTML字符串转换成普通文本.
     *
     * @param  htmlSrc - 需要转换的 HTML 文本.
     * @return 转换后的普通文本.
     */
    public static String unescapeHTML(String htmlSrc) {
        if (null == htmlSrc) {
            return null;
        }

        //实体名与普通文本对照表.
        String[][] escape = {
                {"lt", "<"},
                {"gt", ">"},
                {"amp", "&"},
                {"quot", "\""}
        };

        StringBuffer sb = new StringBuffer();
        int f = 0, i, j, k, n = escape.length;

        // Entities are decoded in a single pass, so "&amp;lt;" becomes "&lt;", not "<".
        for (i = htmlSrc.indexOf("&", f); i > -1; i = htmlSrc.indexOf("&", f)) {
            if ((j = htmlSrc.indexOf(";", i)) > i) {
                String s = htmlSrc.substring(i + 1, j); // 获取 & 与 ; 间的部分.

                for (k = 0; k < n && !escape[k][0].equals(s); k ++) {
                    ; //empty
                }

                if (k < n) { // 与 escape 中某一项匹配的情形.
                    sb.append(htmlSrc.substring(f, i))
                            .append(escape[k][1]);
                } else {
                    // Unknown entities, numeric ones such as "&#60;" included, are copied through
                    // unchanged.
                    sb.append(htmlSrc.substring(f, j + 1));
                }

                f = j + 1;
            } else { // 无 ; 或无内容的非法表达.
                // Once an '&' has no ';' after it, the rest of the text is copied as it is.
                break;
            }
        }

        sb.append(htmlSrc.substring(f));

        return sb.toString();
    }

    //</editor-fold>
}
