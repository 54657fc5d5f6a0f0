/*
 * Cleans up and validates barcode content for each supported symbology before it is printed.
 * barcodeFormatCheck picks a checker by type code; each checker returns 0 for valid content, 1 for
 * a length or check-digit problem, 2 for unsupported characters, 3 for both, and 4 for null or
 * blank input. barcodeContentFormat picks a formatter, which runs the same checker and, based on
 * the result, returns the content unchanged, shortens or pads it, or replaces unsupported
 * characters. EAN-13, EAN-8 and UPC-A share getFormatString, while Code 39 and Code 93 share
 * getRegularFormatString. Check digits come from getCheckNumber through the zxing UPC/EAN helpers,
 * and every member is static with no shared state.
 */
package com.melbebex.www.jcprintersdk.util;

import com.melbebex.www.jcprintersdk.zxing.FormatException;
import com.melbebex.www.jcprintersdk.zxing.oned.UPCEANReader;
import com.melbebex.www.jcprintersdk.zxing.oned.UPCEReader;

import java.util.regex.Pattern;

/**
 * 条形码数据格式化
 *
 */
public class BarCodeUtil {
    /**
     * Type codes accepted by both dispatchers. Any other code makes barcodeContentFormat only
     * apply the 80-character cut, and makes barcodeFormatCheck return -1.
     */
    public static final int BARCODE_TYPE_CODE128 = 0x14;
    public static final int BARCODE_TYPE_CODE93 = 0x19;
    public static final int BARCODE_TYPE_UPC_A = 0x15;
    public static final int BARCODE_TYPE_UPC_E = 0x16;
    public static final int BARCODE_TYPE_EAN13 = 0x18;
    public static final int BARCODE_TYPE_EAN8 = 0x17;
    public static final int BARCODE_TYPE_CODE39 = 0x1A;
    public static final int BARCODE_TYPE_CODE_BAR = 0x1B;
    public static final int BARCODE_TYPE_ITF25 = 0x1C;

    /**
     * 条形码内容格式化
     *
     * @param barcodeType
     * @param content
     */
    public static String barcodeContentFormat(int barcodeType, String content) {
        // Each formatter returns a fixed fallback for null or blank content: "0", a run of zeros
        // sized to the symbology, "A00A" or "00". So the result is never null.
        switch (barcodeType) {
            case BARCODE_TYPE_CODE128:
                return code128ContentFormat(content);
            case BARCODE_TYPE_UPC_A:
                return upcAContentFormat(content);
            case BARCODE_TYPE_UPC_E:
                return upcEContentFormat(content);
            case BARCODE_TYPE_EAN8:
                return ean8ContentFormat(content);
            case BARCODE_TYPE_EAN13:
                return ean13ContentFormat(content);
            case BARCODE_TYPE_CODE39:
                return code39ContentFormat(content);
            case BARCODE_TYPE_CODE93:
                return code93ContentFormat(content);
            case BARCODE_TYPE_CODE_BAR:
                return codeBarContentFormat(content);
            case BARCODE_TYPE_ITF25:
                return itf25ContentFormat(content);
            default:
                return codeContentFormat(content);
        }
    }

    /**
     * 条形码内容校验格式是否合法
     *
     * @param barcodeType
     * @param content
     * @return 0 符合, 1 长度或校验码不符合, 2 内容包含不支持的字符, 3 长度不符且内容包含不支持的字符, 4 content为空, -1 不支持的条码类型
     */
    public static int barcodeFormatCheck(int barcodeType, String content) {
        // Only null is caught here. Whitespace-only content is passed on, and every checker
        // reached below returns 4 for it after its own trim test.
        if (content == null) {
            return 4;
        }
        switch (barcodeType) {
            case BARCODE_TYPE_CODE128:
                return code128FormatCheck(content);
            case BARCODE_TYPE_UPC_A:
                return upcAFormatCheck(content);
            case BARCODE_TYPE_UPC_E:
                return upcEFormatCheck(content);
            case BARCODE_TYPE_EAN8:
                return ean8FormatCheck(content);
            case BARCODE_TYPE_EAN13:
                return ean13FormatCheck(content);
            case BARCODE_TYPE_CODE39:
                return code39FormatCheck(content);
            case BARCODE_TYPE_CODE93:
                return code93FormatCheck(content);
            case BARCODE_TYPE_CODE_BAR:
                return codeBarFormatCheck(content);
            case BARCODE_TYPE_ITF25:
                return itf25FormatCheck(content);
            default:
                return -1;
        }
    }

    /**
     * code128条形码格式化，码的范围和长度不合法时，进行去非法字符和截取长度处理
     *
     * @param content
     * @return 条形码内容字符串
     */
    private static String code128ContentFormat(String content) {
        // For a result of 1 (more than 80 characters) the content is cut. For 2 or 3, every char
        // above 0x7F first becomes '?' and the string is then cut. For example, 90 chars
        // containing one Chinese char become 80 ASCII chars.
        if (content != null && !"".equals(content.trim())) {
            int formatCheckResult = code128FormatCheck(content);
            switch (formatCheckResult) {
                case 0:
                    return content;
                case 1:
                    return codeContentFormat(content);
                case 2:
                case 3:
                    content = replaceToString(content, '?');
                    return codeContentFormat(content);
                default:
                    return "0";

            }
        }
        return "0";
    }

    /**
     * code128条形码范围和长度具体校验
     *
     * @param content
     * @return 0 符合, 1 长度超出范围（小于1或大于80），2 内容包含非ascii字符，3 长度超出范围且内容包含非ascii字符 , 4 content为空
     */
    private static int code128FormatCheck(String content) {
        // A blank string returns 4 before the length test, so result 1 here always means more than
        // 80 chars. Leading and trailing spaces count toward the length when the text itself is
        // not blank.
        if (content != null && !"".equals(content.trim())) {
            int length = content.length();
            if (length < 1 || length > 80) {
                boolean isNotAscii = false;
                for (int i = 0; i < length; i++) {
                    // Only chars above 0x7F count as non-ASCII, so control characters from 0x00 to
                    // 0x1F pass this scan. The same scan runs in both branches, so only the code
                    // returned differs: 3 versus 1, or 2 versus 0.
                    if (content.charAt(i) > 0x7F) {
                        isNotAscii = true;
                        break;
                    }
                }
                if (isNotAscii) {
                    //长度超出范围，且内容包含非ascii字符
                    return 3;
                }
                //长度超出范围（小于1或大于80）
                return 1;
            } else {
                boolean isNotAscii = false;
                for (int i = 0; i < length; i++) {
                    if (content.charAt(i) > 0x7F) {
                        isNotAscii = true;
                        break;
                    }
                }
                if (isNotAscii) {
                    //内容包含非ascii
                    return 2;
                }
                //长度和内容都符合
                return 0;
            }
        }
        return 4;
    }

    /**
     * code39条形码格式化
     *
     * @param content
     * @return 条形码内容字符串
     */
    private static String code39ContentFormat(String content) {
        if (content != null && !"".equals(content.trim())) {
            int formatCheckResult = code39FormatCheck(content);
            // The pattern matches a single char outside uppercase A-Z, digits, $ % + - / . and
            // whitespace, and each match becomes "0". Lowercase letters are therefore replaced:
            // "ab12" becomes "0012". The result then goes through the 80-character cut.
            return getRegularFormatString(content, "0", formatCheckResult, "[^A-Z0-9$%+\\-/.\\s]{1,1}", "0");
        }
        return "0";

    }

    /**
     * code39条形码范围和长度具体校验
     *
     * @param content
     * @return 0 符合, 1 长度超出范围（长度为0或大于80），2 内容包含不支持的字符，3 长度超出范围且内容包含不支持的字符 , 4 content为空
     */
    private static int code39FormatCheck(String content) {
        if (content != null && !"".equals(content.trim())) {
            // The whole string must consist of allowed chars; lowercase letters fail. Blank
            // content has already returned 4, so the base == 0 test never holds and result 1 means
            // longer than 80.
            String rexp = "[A-Z0-9$%+\\-/.\\s]*";
            int base = content.length();
            if (base == 0 || base > 80) {
                if (!Pattern.compile(rexp).matcher(content).matches()) {
                    //（长度超出范围，内容包含非法字符）
                    return 3;//包含了非法字符
                }
                //超出范围
                return 1;
            } else if (Pattern.compile(rexp).matcher(content).matches()) {
                //标准范围
                return 0;
            } else {
                return 2;//包含了非法字符
            }
        }
        return 4;
    }

    /**
     * code93条形码格式化
     *
     * @param content
     * @return 条形码内容字符串
     */
    private static String code93ContentFormat(String content) {
        if (content != null && !"".equals(content.trim())) {
            int formatCheckResult = code93FormatCheck(content);
            // The allowed set matches Code 39's, because the literal space in the class is already
            // covered by \s. So Code 93 content is cleaned the same way, e.g. "a-1" becomes "0-1".
            return getRegularFormatString(content, "0", formatCheckResult, "[^A-Z0-9 $%+\\-/.\\s]{1,1}", "0");
        }
        return "0";
    }

    /**
     * code93条形码范围和长度具体校验
     *
     * @param content
     * @return 0 符合, 1 长度超出范围（长度为0或大于80），2 内容包含不支持的字符，3 长度超出范围且内容包含不支持的字符 , 4 content为空
     */
    private static int code93FormatCheck(String content) {
        if (content != null && !"".equals(content.trim())) {
            // Same rules and codes as code39FormatCheck: over 80 chars gives 1 or 3, and
            // unsupported chars within the length limit give 2.
            String rexp = "[A-Z0-9 $%+\\-/.\\s]*";
            int base = content.length();
            if (base == 0 || base > 80) {
                if (!Pattern.compile(rexp).matcher(content).matches()) {
                    //（长度超出范围，内容包含非法字符）
                    return 3;//包含了非法字符
                }
                //超出范围
                return 1;
            } else if (Pattern.compile(rexp).matcher(content).matches()) {
                //标准范围
                return 0;
            } else {
                return 2;//包含了非法字符
            }
        }
        return 4;
    }

    /**
     * codeBar条形码格式化
     *
     * @param content
     * @return 条形码内容字符串
     */
    private static String codeBarContentFormat(String content) {
        // A null content, like a blank one, gives the default, as the other formatters do.
        int barcodeDataLength = content == null ? 0 : content.length();
        // Blank input gives "A00A", a start letter, two zero digits and the same stop letter.
        if (content == null || "".equals(content.trim()))
            return "A00A";
        int contentLength = content.length();
        // A single start/stop letter is wrapped around "00", e.g. "B" becomes "B00B". Any other
        // single char has unsupported chars set to "0" and then a "0" appended: "7" becomes "70"
        // and "x" becomes "00".
        if (contentLength == 1) {
            //单个字符直接补全，不再校验
            if (content.matches("[ABCDTN*E]")) {
                return content + "00" + content;
            } else {
                return regReplace(content, "[^0-9$+\\-/.:]{1,1}", "0") + "0";
            }
        } else {
            String startCharacter = content.substring(0, 1);
            // barcodeDataLength still equals the original length here, so endCharacter is the last
            // char of the input.
            String endCharacter = content.substring(barcodeDataLength - 1, barcodeDataLength);
            // Examples for two chars. "AB" becomes "A00A", using the first letter at both ends.
            // "A5" becomes "A50A". "5A" becomes "50", because 'A' is outside the digit class and
            // is replaced. "xy" is left for the check below, which turns it into "00".
            if (contentLength == 2) {
                if (startCharacter.matches("[ABCDTN*E]") && endCharacter.matches("[ABCDTN*E]")) {
                    // This is String plus int concatenation, so the zeros are appended as text:
                    // "A" gives "A00A".
                    content = startCharacter + 0 + 0 + startCharacter;
                } else if (startCharacter.matches("[ABCDTN*E]")) {
                    content = startCharacter + endCharacter + "0" + startCharacter;
                } else if (endCharacter.matches("[ABCDTN*E]")) {
                    content = regReplace(content, "[^0-9$+\\-/.:]{1,1}", "0");
                }
                // Maps the alternate start/stop letters to their standard ones, e.g. "T50T"
                // becomes "A50A". It has no effect when the first char is a digit.
                content = codeBarReplaceHeadAndEnd(content, startCharacter);
            } else {
                //开头是标准字符时，按结尾字符补全内容
                if (startCharacter.matches("[ABCDTN*E]")) {
                    if (!endCharacter.matches("[ABCDTN*E]")) {
                        content = regReplace(content.substring(1, barcodeDataLength), "[^0-9$+\\-/.:]{1,1}", "0");
                        content = startCharacter + content + startCharacter;
                    } else {
                        String formatString = content.substring(1, barcodeDataLength - 1);
                        if (formatString.length() == 1) {
                            content = startCharacter + formatString + "0" + endCharacter;
                        }
                    }
                }
            }
        }
        // The check runs on the reshaped content, and the length is re-read because the steps
        // above may have changed it.
        int formatCheckResult = codeBarFormatCheck(content);
        String headCharacter = content.substring(0, 1);
        barcodeDataLength = content.length();
        switch (formatCheckResult) {
            // Result 0 can still carry an alternate start/stop letter such as "*12*". Mapping it
            // here turns that into "C12C".
            case 0:
                content = codeBarReplaceHeadAndEnd(content, headCharacter);
                return content;
            case 2:
            case 3:
                //开头结尾字符不是标准写法
                if (headCharacter.matches("[ABCDTN*E]")) {
                    content = regReplace(content.substring(1, barcodeDataLength - 1), "[^0-9$+\\-/.:]{1,1}", "0");
                    content = headCharacter + content + headCharacter;
                    content = codeBarReplaceHeadAndEnd(content, headCharacter);
                    return content;
                }
                // Without a start letter, every unsupported char becomes "0", e.g. "x12" becomes
                // "012". No start or stop letters are added.
                content = regReplace(content, "[^0-9$+\\-/.:]{1,1}", "0");
                return content;
            default:
                return "A00A";
        }
    }

    /**
     * codeBar条形码范围校验
     * <p>
     * 头尾字符相同且为标准字符时，只校验中间内容
     *
     * @param content 条形码内容
     * @return 0 符合, 2 错误, 4 content为空
     */
    private static int codeBarFormatCheck(String content) {

        if (content != null && !"".equals(content.trim())) {

            // The body may contain only digits and $ + - / . : characters. The case-insensitive
            // flag has no effect on this class, since it contains no letters.
            String result = "[0-9$+\\-/.:]*";
            int length = content.length();
            String startCharacter = content.substring(0, 1);
            // A lone start/stop letter such as "A" is not stripped on this path, so it returns 2.
            if (length == 1) {
                if (!Pattern.compile(result, Pattern.CASE_INSENSITIVE).matcher(content).matches()) {
                    return 2;
                }
                return 0;
            }
            String endCharacter = content.substring(length - 1, length);
            // A letter is stripped only when the first and last chars are the same start/stop
            // letter. "A12A" checks "12" and passes, while "A12B" checks the whole string and
            // returns 2.
            if (startCharacter.equals(endCharacter) && (startCharacter.matches("[ABCDTN*E]"))) {
                // For "AA" the body becomes empty. The * pattern matches an empty string, so the
                // result is 0.
                content = content.substring(1, length - 1);
            }

            if (!Pattern.compile(result, Pattern.CASE_INSENSITIVE).matcher(content).matches()) {
                //内容包含非法字符
                return 2;//包含了非法字符
            }
            //标准范围
            return 0;
        }
        return 4;
    }

    /**
     * codeBar 替换头字符和尾字符
     *
     * @param content
     * @param headAndEndStr
     * @return 条形码内容字符串
     */
    private static String codeBarReplaceHeadAndEnd(String content, String headAndEndStr) {
        if (content != null && !"".equals(content.trim())) {
            // The mapping is chosen only by headAndEndStr, and String.replace swaps every
            // occurrence in the content, not just the ends. For example, head "N" turns "N1N" into
            // "B1B". Heads A, B, C and D are left as they are.
            if (headAndEndStr.equals("*")) {
                content = content.replace("*", "C");
            } else if (headAndEndStr.equals("N")) {
                content = content.replace("N", "B");
            } else if (headAndEndStr.equals("T")) {
                content = content.replace("T", "A");
            } else if (headAndEndStr.equals("E")) {
                content = content.replace("E", "D");
            }
        } else {
            content = "A00A";
        }
        return content;
    }

    /**
     * code128 ，code39，code93 数据格式化中间相同公共方法，超过80位时截取
     *
     * @param content
     * @return 处理完成的字符串
     */
    private static String codeContentFormat(String content) {
        // Cuts to the first 80 chars, counted as UTF-16 units. Shorter content is returned
        // unchanged, and blank content gives "0".
        if (content != null && !"".equals(content.trim())) {
            if (content.length() > 80) {
                content = content.substring(0, 80);
            }
            return content;
        }
        return "0";
    }

    /**
     * ean13 数据格式化
     *
     * @param content
     * @return 条形码内容字符串
     */
    private static String ean13ContentFormat(String content) {
        if (content != null && !"".equals(content.trim())) {
            int formatCheckResult = ean13FormatCheck(content);
            String defaultValue = "0000000000000";
            // Passes 13 as the full length, so missing or wrong check digits are rebuilt from the
            // first 12 digits.
            return getFormatString(content, defaultValue, formatCheckResult, 13, BARCODE_TYPE_EAN13);
        }
        return "0000000000000";
    }

    /**
     * ean13范围和长度具体校验
     *
     * @param content
     * @return 0 符合, 1 长度或校验码不符合，2 长度符合但内容包含不支持的字符，3 长度不符且内容包含不支持的字符 , 4 content为空
     */
    private static int ean13FormatCheck(String content) {
        if (content != null && !"".equals(content.trim())) {
            String rexp = "[0-9]+";
            int base = content.length();
            // Twelve digits are taken as data without a check digit and pass. Thirteen digits pass
            // only if the last one matches. For example, "4006381333931" returns 0, and
            // "4006381333932" returns 1 because the computed check digit is 1.
            if (base == 12 || base == 13) {
                if (base == 12) {
                    if (!Pattern.compile(rexp, Pattern.CASE_INSENSITIVE).matcher(content).matches()) {
                        return 2;
                    }
                    return 0;
                }
                if (Pattern.compile(rexp, Pattern.CASE_INSENSITIVE).matcher(content).matches()) {
                    // getCheckNumber returns an int, so it is turned into a String before
                    // comparing it with the 13th char.
                    if (content.substring(12, 13).equals(String.valueOf(getCheckNumber(BARCODE_TYPE_EAN13, content.substring(0, 12))))) {
                        return 0; //都是数字内容且校验码判断是对的
                    }
                    return 1;//都是数字但是校验码不对
                }
                return 2; //不是数字（见上规则，全数字是对的）
            } else {
                // Any other length returns 1 if all chars are digits, or 3 otherwise. So result 1
                // always means all-digit content.
                if (!Pattern.compile(rexp, Pattern.CASE_INSENSITIVE).matcher(content).matches()) {
                    //（长度超出范围，内容包含非法字符）
                    return 3;//包含了非法字符，要转换
                }
                //超出范围
                return 1;
            }
        }
        return 4;
    }

    /**
     * ean8 数据格式化
     *
     * @param content
     * @return 条形码内容字符串
     */
    private static String ean8ContentFormat(String content) {
        if (content != null && !"".equals(content.trim())) {
            int formatCheckResult = ean8FormatCheck(content);
            String defaultValue = "00000000";
            // The full length is 8, and the data part is the first 7 digits.
            return getFormatString(content, defaultValue, formatCheckResult, 8, BARCODE_TYPE_EAN8);
        }
        return "00000000";
    }

    /**
     * ean8范围和长度具体校验
     *
     * @param content
     * @return 0 符合, 1 长度或校验码不符合, 2 长度符合但内容包含不支持的字符, 3 长度不符且内容包含不支持的字符 , 4 content为空
     */
    private static int ean8FormatCheck(String content) {
        if (content != null && !"".equals(content.trim())) {
            String rexp = "[0-9]+";
            int base = content.length();
            // Seven digits pass as data without a check digit. Eight digits need the last one to
            // match: "96385074" returns 0, because the checksum of "9638507" is 4.
            if (base == 7 || base == 8) {
                if (base == 7) {
                    if (!Pattern.compile(rexp, Pattern.CASE_INSENSITIVE).matcher(content).matches()) {
                        return 2;
                    }
                    return 0;
                }
                if (Pattern.compile(rexp, Pattern.CASE_INSENSITIVE).matcher(content).matches()) {//都是数字内容
                    if (content.substring(7, 8).equals(String.valueOf(getCheckNumber(BARCODE_TYPE_EAN8, content.substring(0, 7))))) {
                        return 0;//都是数字内容且校验码判断是对的
                    }
                    return 1;//都是数字但是校验码不对
                }
                return 2; //不是数字（见上规则，全数字是对的）
            } else {
                if (!Pattern.compile(rexp, Pattern.CASE_INSENSITIVE).matcher(content).matches()) {
                    //（长度超出范围，内容包含非法字符）
                    return 3;//包含了非法字符，要转换
                }
                //超出范围
                return 1;
            }
        }
        return 4;
    }

    /**
     * 获取校验码
     *
     * @param formatType
     * @param in
     * @return 校验码数字，无法计算时为-1
     */
    public static int getCheckNumber(int formatType, String in) {
        // Only inputs of length 7, 11 or 12 (EAN-8, UPC-A and EAN-13 data without check digit, or
        // UPC-E digits) are computed. Any other length returns -1 without calling the helpers.
        int checkNumber = -1;
        switch (in.length()) {
            case 7:
            case 11:
            case 12:
                try {
                    // UPC-E digits are first expanded by UPCEReader.convertUPCEtoUPCA, and the
                    // checksum is then computed on the expanded form.
                    if (formatType == BARCODE_TYPE_UPC_E) {
                        in = UPCEReader.convertUPCEtoUPCA(in);
                    }
                    checkNumber = UPCEANReader.getStandardUPCEANChecksum(in);
                } catch (FormatException fe) {
                    fe.printStackTrace();
                }
                break;
            default:
                break;
        }
        return checkNumber;
    }

    /**
     * ean13、ean8和upca数据格式化（中间相同的取值方法）
     */
    private static String getFormatString(String content, String defaultValue, int formatCheckResult, int formatChangeNumber, int formatType) {

        String outCome = defaultValue;
        // Result 1 goes to lengthInterceptStr, which the checkers give only for all-digit content.
        // Results 2 and 3 first have their non-digits replaced. The default value is returned only
        // for other results.
        switch (formatCheckResult) {
            case 0:
                return content;
            case 1:
                outCome = lengthInterceptStr(content, formatChangeNumber, formatType);
                return outCome;
            case 2:
            case 3:
                return getHandlingAbnormalDataStr(content, formatChangeNumber, formatType);
        }
        return outCome;
    }

    /**
     * 长度取整处理
     *
     * @param in
     * @param totalLength
     * @param formatType
     * @return 处理完成的字符串
     */
    private static String lengthInterceptStr(String in, int totalLength, int formatType) {
        int contentLength = in.length();
        String inName = "";
        // When the length is already full, a matching check digit keeps the input as it is.
        // Otherwise the last char is recomputed: "4006381333932" becomes "400638133393" + "1".
        if (contentLength == totalLength) {
            inName = in.substring(totalLength - 1, totalLength);
            if (inName.equals(String.valueOf(getCheckNumber(formatType, in.substring(0, totalLength - 1))))) {
                return in;
            }
            //取前totalLength-1，后面生成一个校验码
            inName = in.substring(0, totalLength - 1);
            return inName + getCheckNumber(formatType, inName);
        }
        // Longer input keeps its first totalLength-1 digits and gets a new check digit. A 14-digit
        // EAN-13 input therefore becomes 12 digits plus its checksum.
        if (contentLength > totalLength) {
            //超过范围了，取前totalLength-1位，后面生成校验码
            inName = in.substring(0, totalLength - 1);
            return inName + getCheckNumber(formatType, inName);
        }
        //小于totalLength-1，先填充到totalLength-1位，后面生成校验码
        int padCount = totalLength - 1 - contentLength;
        StringBuilder padding = new StringBuilder();
        for (int i = 0; i < padCount; i++) {
            padding.append("0");
        }
        inName = in + padding.toString();
        return inName + getCheckNumber(formatType, inName);
    }

    /**
     * 异常情况处理，后面追加校验码
     *
     * @param in
     * @param totalLength
     * @param formatType
     * @return 处理完成的字符串
     */
    private static String getHandlingAbnormalDataStr(String in, int totalLength, int formatType) {
        //异常性数据可能有数字或非法字符，全部转换成数字
        int inLength = in.length();
        in = replaceToNumString(in);
        StringBuilder padding = new StringBuilder();
        // Input of full length or longer is cut to totalLength-1, so any check digit it had is
        // dropped and recomputed.
        if (inLength >= totalLength) {
            in = in.substring(0, totalLength - 1);
        } else {
            // Shorter input is padded with zeros. For EAN-8, "12a4" becomes "1204", then
            // "1204000", and the checksum 1 gives "12040001".
            int padCount = totalLength - 1 - inLength;
            if (padCount != 0) {
                for (int i = 0; i < padCount; i++) {
                    padding.append("0");
                }
            }
            in += padding.toString();
        }
        // The digits passed to getCheckNumber here always have length totalLength-1.
        return in + getCheckNumber(formatType, in);
    }

    /**
     * 字符串不在要求范围或长度的取整处理（code39、code93中间相同的取值方法）
     *
     * @param in
     * @param content           默认值
     * @param formatCheckResult
     * @param abnormalStr       非法字符的正则表达式
     * @param exchangeStr       替换字符
     * @return 处理完成的字符串
     */
    private static String getRegularFormatString(String in, String content, int formatCheckResult, String abnormalStr, String exchangeStr) {
        // The content parameter is the default, returned only for results outside 0 to 3.
        switch (formatCheckResult) {
            case 0:
                return in;
            case 1:
                in = codeContentFormat(in);
                return in;
            case 2:
            case 3:
                in = regReplace(in, abnormalStr, exchangeStr);
                return codeContentFormat(in);
        }
        return content;
    }

    /**
     * itf25条形码格式化
     *
     * @param content
     * @return 条形码内容字符串
     */
    private static String itf25ContentFormat(String content) {
        if (content != null && !"".equals(content.trim())) {
            // The length is measured before any replacement, and replaceToNumString keeps the
            // length, so it also holds for the replaced string.
            int length = content.length();
            int formatCheckResult = itf25FormatCheck(content);
            switch (formatCheckResult) {
                case 0:
                case 1:
                    // Content over 80 chars is cut to 80, which is even, so no pad is needed. An
                    // odd length up to 80 gets a leading "0" to make it even: "123" becomes
                    // "0123".
                    if (length > 80) {
                        content = content.substring(0, 80);
                        return content;
                    }
                    if (length % 2 == 0) {
                        return content;
                    }
                    return "0" + content;
                case 2:
                case 3:
                    // Non-digits become '0' first, then the same length rules apply: "1a3" becomes
                    // "103" and then "0103".
                    content = replaceToNumString(content);
                    if (length > 80) {
                        content = content.substring(0, 80);
                        return content;
                    }
                    if (length % 2 == 0) {
                        return content;
                    }
                    return "0" + content;
            }
        }
        return "00";
    }

    /**
     * itf25范围和长度具体校验
     *
     * @param in
     * @return 0 符合, 1 长度为奇数或超出范围，2 内容包含不支持的字符，3 长度不符且内容包含不支持的字符 , 4 content为空
     */
    private static int itf25FormatCheck(String in) {
        if (in != null && !"".equals(in.trim())) {
            String rexp = "[0-9]+";
            int base = in.length();
            // Blank input has already returned 4, so base is never 0 here. Result 1 covers an odd
            // length or more than 80 chars.
            if (base == 0 || base % 2 != 0 || base > 80) {
                if (!Pattern.compile(rexp, Pattern.CASE_INSENSITIVE).matcher(in).matches()) {
                    //（长度超出范围,且包含非法字符）
                    return 3;
                }
                //超出范围
                return 1;
            } else if (Pattern.compile(rexp, Pattern.CASE_INSENSITIVE).matcher(in).matches()) {
                //范围校验，长度校验都通过了
                return 0;
            } else {
                // 长度对，但是范围条件不对，包含非数字字符
                return 2;//包含了非法字符
            }
        }
        return 4;
    }

    /**
     * regReplace 可更换的正则表达式替换方法
     *
     * @param content
     * @param reg
     * @param replaced
     * @return 替换后的字符串
     */
    public static String regReplace(String content, String reg, String replaced) {
        // The pattern is compiled on every call. replaced is a Matcher replacement string, so a $
        // or \ in it is treated specially; the callers here pass "0".
        return Pattern.compile(reg).matcher(content).replaceAll(replaced);
    }


    /**
     * 将非数字字符替换为0
     */
    public static String replaceToNumString(String in) {
        if (in != null && !"".equals(in.trim())) {
            char[] ch = in.toCharArray();
            for (int i = 0; i < ch.length; i++) {
                // Every char below '0' or above '9' becomes '0', non-ASCII digits included. The
                // length stays the same. Null or blank input is returned unchanged.
                if (((int) ch[i] < 0x30) || ((int) ch[i] > '9')) {
                    ch[i] = '0';
                }
            }
            in = new String(ch);
        }
        return in;
    }

    /**
     * 替换掉内部字符串内大于0x7F（中文）的内容
     */
    public static String replaceToString(String in, char target) {
        if (in != null && !"".equals(in.trim())) {
            char[] ch = in.toCharArray();
            for (int i = 0; i < ch.length; i++) {
                // Each char above 0x7F becomes target, one char for one char, so the length is
                // unchanged. Null or blank input is returned as it is.
                if ((int) ch[i] > 0x7F) {
                    ch[i] = target;
                }
            }
            in = new String(ch);
        }
        return in;
    }

    /**
     * upca 数据格式化
     *
     * @param content
     * @return 条形码内容字符串
     */
    private static String upcAContentFormat(String content) {
        if (content != null && !"".equals(content.trim())) {
            int formatCheckResult = upcAFormatCheck(content);
            String defaultValue = "000000000000";
            // The full length is 12, with an 11-digit data part.
            return getFormatString(content, defaultValue, formatCheckResult, 12, BARCODE_TYPE_UPC_A);
        }
        return "000000000000";
    }

    /**
     * upca范围和长度具体校验
     *
     * @param content
     * @return 0 符合, 1 长度或校验码不符合, 2 长度符合但内容包含不支持的字符, 3 长度不符且内容包含不支持的字符 , 4 content为空
     */
    private static int upcAFormatCheck(String content) {
        if (content != null && !"".equals(content.trim())) {
            String rexp = "[0-9]+";
            int base = content.length();
            // Eleven digits pass as data without a check digit. Twelve digits need the last one to
            // match: "036000291452" returns 0, because the checksum of "03600029145" is 2.
            if (base == 11 || base == 12) {
                if (base == 11) {
                    if (!Pattern.compile(rexp, Pattern.CASE_INSENSITIVE).matcher(content).matches()) {
                        return 2;
                    }
                    return 0;
                }
                if (Pattern.compile(rexp, Pattern.CASE_INSENSITIVE).matcher(content).matches()) {
                    //都是数字内容
                    if (content.substring(11, 12).equals(String.valueOf(getCheckNumber(BARCODE_TYPE_UPC_A, content.substring(0, 11))))) {
                        return 0;//都是数字内容且校验码判断是对的
                    }
                    return 1;//都是数字但是校验码不对
                }
                return 2; //不是数字（见上规则，全数字是对的）
            } else {
                if (!Pattern.compile(rexp, Pattern.CASE_INSENSITIVE).matcher(content).matches()) {
                    //（长度超出范围，内容包含非法字符）
                    return 3;//包含了非法字符
                }
                //超出范围
                return 1;
            }
        }
        return 4;
    }

    /**
     * upce 数据格式化
     *
     * @param in
     * @return 条形码内容字符串
     */
    private static String upcEContentFormat(String in) {
        if (in != null && !"".equals(in.trim())) {
            int formatCheckResult = upcEFormatCheck(in);
            String formatHeadString = "0";
            int padCount = 0;
            int realNumber = 6;
            char firstStr = in.charAt(0);
            StringBuilder padding;
            int length = in.length();
            // Valid content is returned as it is. Every other result, including 1, goes through
            // the rebuilding below.
            if (formatCheckResult == 0) {
                return in;
            }
            // The first char is read before non-digits are replaced. So a first char other than
            // '0', even a letter, gets a leading "0" number-system digit and keeps six more chars:
            // "12345" becomes "0123450", and an eight-digit "12345678" becomes "0123456".
            if (firstStr != '0') {
                if (length <= 6) {
                    padCount = realNumber - length;
                    padding = new StringBuilder();
                    if (padCount != 0) {
                        for (int i = 0; i < padCount; i++) {
                            padding.append("0");
                        }
                    }
                    in = formatHeadString + in + padding.toString();
                } else {
                    in = formatHeadString + in.substring(0, 6);
                }
            } else {
                //第一位是0，取7位
                realNumber = 7;
                // Input starting with '0' already holds its number-system digit, so it is padded
                // or cut to 7 chars: "0123" becomes "0123000".
                if (length <= realNumber) {
                    padCount = realNumber - length;
                    padding = new StringBuilder();
                    if (padCount != 0) {
                        for (int i = 0; i < padCount; i++) {
                            padding.append("0");
                        }
                    }
                    in = in + padding.toString();
                } else {
                    in = in.substring(0, 7);
                }
            }
            in = replaceToNumString(in);
            return in + getCheckNumber(BARCODE_TYPE_UPC_E, in);
        }
        return "00000000";
    }

    /**
     * upce范围和长度具体校验
     *
     * @param in
     * @return 0 符合, 1 长度、首位或校验码不符合, 2 长度符合但内容包含不支持的字符, 3 长度不符且内容包含不支持的字符 , 4 content为空
     */
    private static int upcEFormatCheck(String in) {
        if (in != null && !"".equals(in.trim())) {
            String rexp = "[0-9]+";
            int base = in.length();
            // Seven digits pass only with a leading '0', and other seven-digit input returns 1.
            // Eight digits need a leading '0' and a last digit equal to the checksum of the first
            // seven. Any other length returns 1 for digits or 3 otherwise.
            if (base == 7 || base == 8) {
                if (base == 7) {
                    if (!Pattern.compile(rexp, Pattern.CASE_INSENSITIVE).matcher(in).matches()) {
                        return 2;
                    }
                    if (in.charAt(0) == '0') {
                        return 0;
                    }
                    return 1;
                }
                if (Pattern.compile(rexp, Pattern.CASE_INSENSITIVE).matcher(in).matches()) {//都是数字内容
                    if (in.substring(7, 8).equals(String.valueOf(getCheckNumber(BARCODE_TYPE_UPC_E, in.substring(0, 7)))) && in.charAt(0) == '0') {
                        return 0;//都是数字内容且校验码判断是对的
                    }
                    return 1;//都是数字但是校验码或首位不对
                }
                return 2; //不是数字（见上规则，全数字是对的）
            } else {
                if (!Pattern.compile(rexp, Pattern.CASE_INSENSITIVE).matcher(in).matches()) {
                    //（长度超出范围，内容包含非法字符）
                    return 3;//包含了非法字符，要转换
                }
                //超出范围
                return 1;
            }
        }
        return 4;
    }
}
