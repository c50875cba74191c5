package com.gs.live.view.expression;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.regex.Pattern;

import org.eclipse.debug.core.model.MemoryByte;

/**
 * 纯 Java 内存格式化引擎，将原始字节 + GDB 类型信息 + 格式请求转为显示字符串。
 */
public class MemoryFormatEngine
{
    /**
     * The class offers static helpers only.
     */
    private MemoryFormatEngine()
    {
    }

    // ======================== input normalization ========================

    private static final Pattern NAN_VALUE = Pattern.compile("[+-]?nan\\(0x[0-9a-fA-F]+\\)");
    /**
     * Only lowercase matches here; Java spellings such as "Infinity" reach Double.parseDouble
     * below.
     */
    private static final Pattern INF_VALUE = Pattern.compile("[+-]?inf");

    /**
     * 将用户输入或 GDB 字符串解析为 double。
     * <p>支持格式：
     * 十进制 {@code 42}、{@code 3.14}、科学计数法 {@code 1.0e3}；
     * 十六进制 {@code 0x1A}、{@code -0x1A}、{@code +0x1A}、{@code 0X1a}；
     * GDB 特殊值 {@code inf}、{@code -inf}、{@code nan(0x...)}。
     *
     * @param s 输入字符串（可为 null）
     * @return 解析后的 double；为 null 或无法解析返回 null
     */
    public static Double parseDouble(String s)
    {
        if (s == null)
            return null;
        String t = s.trim();

        // ---- GDB 特殊浮点值 ----
        if (NAN_VALUE.matcher(t).matches())
            return Double.NaN;
        if (INF_VALUE.matcher(t).matches())
            return t.startsWith("-") ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;

        // ---- 十六进制：0x / 0X / -0x / -0X / +0x / +0X ----
        try
        {
            // The unsigned parse accepts up to 16 hex digits, and above 2^53 the double may lose
            // low bits. For example, 0xFFFFFFFFFFFFFFFF becomes 1.8446744073709552E19.
            if (t.startsWith("0x") || t.startsWith("0X"))
                return (double) Long.parseUnsignedLong(t.substring(2), 16);
            if (t.startsWith("-0x") || t.startsWith("-0X"))
                return (double) -Long.parseLong(t.substring(3), 16);
            if (t.startsWith("+0x") || t.startsWith("+0X"))
                return (double) Long.parseUnsignedLong(t.substring(3), 16);
        }
        catch (NumberFormatException e)
        {
            // A malformed hex string returns null without trying decimal.
            return null;
        }

        // ---- 十进制（含科学计数法） ----
        try
        {
            return Double.parseDouble(t);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * 从 GDB 地址字符串中提取干净的 0x... 地址。
     * <p>GDB 常返回 {@code "0x200006ac <buffer>"} 或 {@code "-0x7fff0000 <var>"}，
     * 提取为 {@code "0x200006ac"} / {@code "-0x7fff0000"}。负数地址会保留符号。
     */
    public static String extractAddress(String gdbValue)
    {
        if (gdbValue == null)
            return null;
        String s = gdbValue.trim();
        int lt = s.indexOf('<');
        if (lt >= 0)
            s = s.substring(0, lt).trim();

        // 检查 0x 前面是否有负号
        int hx = s.indexOf("0x");
        // The string is cut only when text precedes "0x"; for example, "(int *) 0x2000" becomes
        // "0x2000". Text without a lowercase "0x" is returned as it stands.
        if (hx > 0)
        {
            if (s.charAt(hx - 1) == '-')
            {
                hx--; // 把负号包含进来
            }
            s = s.substring(hx).trim();
        }
        return s;
    }

    // ======================== public API ========================

    /**
     * 将原始内存字节按指定格式格式化为字符串。
     *
     * @param block  字节数组（包含所有子表达式的内存块）
     * @param offset 字节在数组中的偏移量
     * @param size   读取字节数（最大 16）
     * @param gdbTypeStr GDB 报告的 C 类型字符串（用于判断 unsigned/float；为 null 时返回 null）
     * @param format 目标格式：
     *               "natural"/""/null → 类型自然格式：十进制 或 IEEE 754 浮点；
     *               "decimal" → 十进制；
     *               "hexadecimal" → 0xFF；
     *               "zero" → 0x00FF（零填充）；
     *               "binary" → 11111111；
     *               "octal" → 0377。
     * @param dwarfEncoding 类型编码（3 按浮点处理，1/2 直接决定有无符号，其余按类型字符串判断）
     * @return 格式化后的字符串，无法格式化返回 null
     */
    public static String formatBytes(MemoryByte[] block, int offset, int size, String gdbTypeStr,
            String format, int dwarfEncoding)
    {
        return formatBytes(block, offset, size, gdbTypeStr, format, dwarfEncoding, 0, 0);
    }

    /**
     * 支持位域的格式化方法。
     * <p>当 bitSize > 0 时，先从整数值中按 bitOffset/bitSize 提取位域，
     * 再按结果格式化。
     *
     * @param bitOffset 位域起始位偏移（0=无位域或从最低位开始）
     * @param bitSize   位域位宽（0=无位域）
     */
    public static String formatBytes(MemoryByte[] block, int offset, int size, String gdbTypeStr,
            String format, int dwarfEncoding, int bitOffset, int bitSize)
    {
        if (block == null || gdbTypeStr == null)
            return null;
        // The requested range must lie within block, and every MemoryByte in it must be non-null.
        if (offset < 0 || size <= 0 || offset + size > block.length)
            return null;

        final int maxSize = 16;

        if (size > maxSize)
            return null;

        byte[] raw = new byte[size];
        for (int i = 0; i < size; i++)
            raw[i] = block[offset + i].getValue();

        // ---- size > 8: 大数，统一走 formatBits ----
        if (size > 8)
        {
            // 大数浮点（如 long double）走 formatFloat；其余按 formatBits 输出
            if (dwarfEncoding == 3 /* float */ && isNatural(format))
            {
                // formatFloat decodes only the 16-byte case here; other sizes, such as 10 or 12
                // bytes, return null. Bitfield arguments are never applied above 8 bytes.
                return formatFloat(raw, size);
            }
            return formatBits(raw, format);
        }

        // ---- size <= 8: 基本标量 ----
        if (dwarfEncoding == 3 /* float */)
        {
            if (isNatural(format))
            {
                return formatFloat(raw, size);
            }
            // Non-natural formats print the stored bit pattern as an integer; for example, 1.0f in
            // hexadecimal is 0x3F800000. Bitfield arguments are ignored on this path.
            return formatInt(raw, size, false, format);
        }

        // 编码 1/2：由编码直接决定有无符号（2 为无符号）
        if (dwarfEncoding == 2 || dwarfEncoding == 1)
        {
            // On this path the type string plays no part in deciding signedness.
            return formatInt(raw, size, dwarfEncoding == 2, format, bitOffset, bitSize);
        }

        // 其余编码：按类型字符串判断浮点 / 有无符号
        boolean isFloat = isFloatType(gdbTypeStr);
        // A floating type name with any other size falls through to the integer path.
        if (isFloat && (size == 2 || size == 4 || size == 8))
        {
            if (isNatural(format))
                return formatFloat(raw, size);
            return formatInt(raw, size, false, format);
        }

        boolean unsigned = isUnsignedType(gdbTypeStr);
        return formatInt(raw, size, unsigned, format, bitOffset, bitSize);
    }

    // ======================== private dispatch ========================

    /** 将字节转为整数并按格式输出 */
    private static String formatInt(byte[] raw, int size, boolean unsigned, String format)
    {
        return formatInt(raw, size, unsigned, format, 0, 0);
    }

    /**
     * 将字节转为整数并按格式输出，支持位域提取。
     *
     * @param bitOffset 位域起始位偏移（bit 0 = 结构体中该字段的最低位）
     * @param bitSize   位域位宽（0 = 不提取位域，直接使用完整值）
     */
    private static String formatInt(byte[] raw, int size, boolean unsigned, String format, int bitOffset, int bitSize)
    {
        // Sizes other than 1, 2, 4 and 8 decode as 0.
        long val = toLongLE(raw, size, unsigned);

        // 位域提取
        if (bitSize > 0)
        {
            // 防御：位域不能跨越存储单元边界
            if (bitOffset + bitSize > size * 8)
            {
                // This falls back to the whole storage value instead of returning null.
                System.err.println("WARN: bitfield overflow: bitOffset=" + bitOffset
                        + " bitSize=" + bitSize + " storageSize=" + size);
                return formatInt(raw, size, unsigned, format);  // 降级：当作普通字段显示
            }
            // The mask removes the sign-extension bits left by toLongLE, and the range check above
            // guarantees nothing else is lost. For example, a signed byte 0xB4 with bitOffset 2
            // and bitSize 3 gives 0b101 = 5, which the extension below turns into -3.
            val = (val >>> bitOffset) & (bitSize >= 64 ? -1 : (1L << bitSize) - 1);
            if (!unsigned && ((val >> (bitSize - 1)) & 1) != 0)
            {
                val |= ~((1L << bitSize) - 1);  // 二补扩展
            }
        }

        // Below 8 bytes, unsigned values are already zero-extended, so only the 8-byte case needs
        // the unsigned string.
        if (format == null || format.isEmpty() || "natural".equals(format) || "decimal".equals(format))
        {
            if (size == 8 && unsigned)
            {
                return Long.toUnsignedString(val);
            }
            return Long.toString(val);
        }

        if ("hexadecimal".equals(format))
        {
            // Masking to the storage width prints negative values as their stored bits; for
            // example, -1 in 2 bytes prints 0xFFFF. Unlike "zero", no leading zeros are added.
            if (size == 1)
                return "0x" + String.format("%X", val & 0xFF);
            if (size == 2)
                return "0x" + String.format("%X", val & 0xFFFF);
            if (size == 4)
                return "0x" + String.format("%X", val & 0xFFFFFFFFL);
            if (size == 8)
                return "0x" + String.format("%X", val);
            return "0x" + Long.toHexString(val);
        }
        if ("zero".equals(format))
        {
            int digits = size * 2;
            // Java takes a long shift distance mod 64, so 1L << 64 would be 1 and the mask would
            // be 0. That is why size 8 uses -1 directly.
            long mask = (size >= 8) ? -1L : (1L << (size * 8)) - 1;
            return "0x" + String.format("%0" + digits + "X", val & mask);
        }
        if ("binary".equals(format))
        {
            long mask = (size >= 8) ? -1L : (1L << (size * 8)) - 1;
            // Leading zeros are not printed: a signed byte -1 prints 11111111, and 1 prints 1.
            return Long.toBinaryString(val & mask);
        }
        if ("octal".equals(format))
        {
            long mask = (size >= 8) ? -1L : (1L << (size * 8)) - 1;
            // A zero value prints "00" here, whereas formatBits prints "0".
            return "0" + Long.toOctalString(val & mask);
        }

        return null;
    }

    /** 大数（size > 8）统一按 big-endian 位串输出 hex/zero/binary/octal/decimal */
    static String formatBits(byte[] raw, String format)
    {
        if (raw == null || raw.length == 0)
            return null;

        int bits = raw.length * 8;
        BigInteger v = bitsToUnsigned(raw);

        if (format == null || format.isEmpty() || "natural".equals(format) || "decimal".equals(format))
        {
            // 大数 signedness 不决定，统一按有符号十进制（最高位为 1 时取补码负值）
            if (v.testBit(bits - 1))
                v = v.subtract(BigInteger.ONE.shiftLeft(bits));
            return v.toString(10);
        }

        if ("hexadecimal".equals(format))
        {
            // This output is lowercase and unpadded, unlike the uppercase output of formatInt.
            return "0x" + v.toString(16);
        }
        if ("zero".equals(format))
        {
            return "0x" + padLeft(v.toString(16), raw.length * 2);
        }
        if ("binary".equals(format))
        {
            return v.toString(2);
        }
        if ("octal".equals(format))
        {
            return v.signum() == 0 ? "0" : "0" + v.toString(8);
        }

        return null;
    }

    /** 将小端字节序列转为非负大整数 */
    private static BigInteger bitsToUnsigned(byte[] raw)
    {
        // raw[] 是内存按字节排列；reverse 后即为 big-endian
        byte[] be = new byte[raw.length];
        for (int i = 0; i < raw.length; i++)
            be[i] = raw[raw.length - 1 - i];
        // Signum 1 keeps the value non-negative whatever the top bit is.
        return new BigInteger(1, be);
    }

    /** 字符串左补 0 */
    private static String padLeft(String s, int width)
    {
        StringBuilder sb = new StringBuilder(width);
        // A string longer than width is returned unchanged.
        for (int i = s.length(); i < width; i++)
            sb.append('0');
        return sb.append(s).toString();
    }

    /** 是否为"自然"显示 */
    private static boolean isNatural(String format)
    {
        // "decimal" does not count as natural, so a float requested in decimal prints its bits as
        // an integer.
        return format == null || format.isEmpty() || "natural".equals(format);
    }

    // ======================== float formatting ========================

    /**
     * 输出 GDB 风格的浮点字符串（小端字节）。
     * NaN: {@code nan(0x...)} —— 含尾数 payload
     * 普通值: G 风格，剥尾零
     *   half (16-bit):   5 significant digits
     *   float (32-bit):  9 significant digits
     *   double (64-bit): 17 significant digits，用 BigDecimal 精确解码再 round
     *   quad (128-bit):  36 significant digits
     */
    private static String formatFloat(byte[] raw, int size)
    {
        if (size == 2)
        {
            int bits = (raw[0] & 0xFF) | ((raw[1] & 0xFF) << 8);  // half stored LE
            return formatFloat16(bits);
        }
        if (size == 4)
        {
            int bits = (raw[0] & 0xFF) | ((raw[1] & 0xFF) << 8)
                    | ((raw[2] & 0xFF) << 16) | ((raw[3] & 0xFF) << 24);
            return formatFloat32(bits);
        }
        if (size == 8)
        {
            long bits = (raw[0] & 0xFFL) | ((raw[1] & 0xFFL) << 8)
                    | ((raw[2] & 0xFFL) << 16) | ((raw[3] & 0xFFL) << 24)
                    | ((raw[4] & 0xFFL) << 32) | ((raw[5] & 0xFFL) << 40)
                    | ((raw[6] & 0xFFL) << 48) | ((raw[7] & 0xFFL) << 56);
            return formatFloat64(bits);
        }
        if (size == 16)
        {
            return formatFloat128(raw);
        }
        return null;
    }

    /**
     * IEEE 754 binary128 (quad float, long double)。
     * GDB 显示规则：
     *  - inf / -inf
     *  - nan(0x...payload)，payload 为 112 位尾数
     *  - 普通值：%.36Lg 等同风格，~36 位有效数字，scientific 时 e+00 双位
     */
    private static String formatFloat128(byte[] raw)
    {
        // 大端拼成 BigInteger
        StringBuilder sb = new StringBuilder();
        // This reads exactly raw[0..15], most significant byte first, so raw must hold at least 16
        // bytes.
        for (int i = 15; i >= 0; i--)
            sb.append(String.format("%02x", raw[i] & 0xFF));
        String hex = sb.toString();
        BigInteger bits = new BigInteger(hex, 16);

        int sign = bits.testBit(127) ? 1 : 0;
        // shiftRight(112) leaves the sign at bit 15, and the mask drops it.
        int exp = bits.shiftRight(112).intValue() & 0x7FFF;
        BigInteger mant = bits.and(BigInteger.ONE.shiftLeft(112).subtract(BigInteger.ONE));

        boolean isNegative = (sign == 1);

        if (exp == 0x7FFF)
        {
            if (mant.signum() == 0)
                return isNegative ? "-inf" : "inf";
            // The payload is the whole 112-bit fraction, written in lowercase hex without leading
            // zeros.
            String payload = mant.toString(16);
            return (isNegative ? "-nan(0x" : "nan(0x") + payload + ")";
        }

        // 普通值：(-1)^sign × mant × 2^(exp - 16383 - 112) for normal
        // 或 mant × 2^(-16382-112) for subnormal (exp=0)
        // 用 BigDecimal 表示：val = mant × 2^s, s = exp - 16383 - 112
        BigDecimal val = decodeBinary128(exp, mant, isNegative);
        // BigDecimal has no negative zero, so -0 is written here.
        return isNegative && val.signum() == 0 ? "-0" : formatBigDecimal(val);
    }

    private static BigDecimal decodeBinary128(int exp, BigInteger mant, boolean negative)
    {
        final int fractionBits = 112;
        BigInteger fullMant;
        int s;
        if (exp == 0)
        {
            // A subnormal has no implicit bit, and its exponent is fixed at 1 - 16383 = -16382.
            fullMant = mant;
            s = -(16382 + fractionBits);
        }
        else
        {
            // A normal value gets its implicit leading 1 restored at bit 112.
            fullMant = BigInteger.ONE.shiftLeft(fractionBits).or(mant);
            s = exp - 16383 - fractionBits;
        }
        BigDecimal val;
        if (s >= 0)
        {
            // fullMant × 2^s  →  BigDecimal(fullMant * 2^s)，无舍入
            val = new BigDecimal(fullMant.shiftLeft(s));
        }
        else
        {
            // fullMant / 2^(-s)  →  (fullMant × 5^(-s)) × 10^(s)
            int k = -s;
            // 2^-k equals 5^k × 10^-k, so the value stays exact with no division. For k = 1 and
            // mantissa 1 this gives 5 × 10^-1 = 0.5. For subnormals k reaches 16494, so the
            // intermediate carries thousands of digits.
            val = new BigDecimal(fullMant)
                    .multiply(new BigDecimal(BigInteger.valueOf(5).pow(k)))
                    .movePointLeft(k);
        }
        return negative ? val.negate() : val;
    }

    /**
     * 用 36 位有效数字 round 后输出，含 e+00 双位指数。
     * 用于 binary128 (long double) 的精确输出。
     */
    private static String formatBigDecimal(BigDecimal d)
    {
        if (d.signum() == 0)
            return d.toString().startsWith("-") ? "-0" : "0";
        final int precision = 36;
        BigDecimal bd = d.round(new MathContext(precision, RoundingMode.HALF_EVEN));
        // This is the decimal exponent of the leading digit. For example, 123.45 has precision 5
        // and scale 2, so the exponent is 5 - 2 - 1 = 2.
        int exp10 = bd.precision() - bd.scale() - 1;
        // Following the C %g rule, scientific notation is used when the decimal exponent is below
        // -4 or at least the precision.
        if (exp10 < -4 || exp10 >= precision)
        {
            return formatSci(bd, exp10);
        }
        int frac = precision - 1 - exp10;
        return stripTrailingZeros(bd.setScale(frac, RoundingMode.HALF_EVEN).toPlainString());
    }

    /**
     * IEEE 754 binary16 的 nan/inf 显示（GDB 风格）+ GDB %.5g 普通值。
     */
    private static String formatFloat16(int bits)
    {
        int sign = (bits >>> 15) & 0x1;
        int exp = (bits >>> 10) & 0x1F;
        int mant = bits & 0x3FF;
        if (exp == 0x1F)
        {
            if (mant == 0)
                return sign == 1 ? "-inf" : "inf";
            return (sign == 1 ? "-nan(0x" : "nan(0x") + Integer.toHexString(mant) + ")";
        }
        // 其余按 float 32 处理——不完全准（bfloat16 与 half 布局不同），仅作兜底
        float v;
        // A subnormal half has no implicit bit, so its value is fraction × 2^-24; fraction 1 is
        // about 5.96e-08. Negating after the multiply keeps -0 when the fraction is zero and the
        // sign is set.
        if (exp == 0)
        {
            // 非规格化数：mant × 2^-24，符号单独处理
            v = (float) (mant * Math.pow(2, -24));
            if (sign == 1)
                v = -v;
        }
        else
        {
            // The exponent is rebiased from 15 to 127, and the 10-bit fraction is widened to 23
            // bits. For example, 0x3C00 (exponent 15, fraction 0) becomes float exponent 127,
            // which is 1.0.
            int fbits = (sign << 31) | ((exp - 15 + 127) << 23) | (mant << 13);
            v = Float.intBitsToFloat(fbits);
        }
        return formatG(v, 5);
    }

    /**
     * IEEE 754 binary32。用 %.9g 形式（9 位有效数字）+ 自然输出。
     */
    private static String formatFloat32(int bits)
    {
        int sign = bits >>> 31;
        int exp = (bits >>> 23) & 0xFF;
        int mant = bits & 0x7FFFFF;
        if (exp == 0xFF)
        {
            if (mant == 0)
                return sign == 1 ? "-inf" : "inf";
            // GDB nan payload 32-bit
            return (sign == 1 ? "-nan(0x" : "nan(0x") + Integer.toHexString(mant) + ")";
        }
        return formatG(Float.intBitsToFloat(bits), 9);
    }

    /**
     * IEEE 754 binary64。
     *   inf       → "inf" / "-inf"
     *   nan       → "nan(0xPAYLOAD)"，payload 为 52 位尾数（含 quiet bit）
     *   普通值    → %.17g  剥尾随零
     */
    private static String formatFloat64(long bits)
    {
        int sign = (int) (bits >>> 63);
        int exp = (int) ((bits >>> 52) & 0x7FF);
        long mant = bits & 0xFFFFFFFFFFFFFL;
        if (exp == 0x7FF)
        {
            if (mant == 0L)
                return sign == 1 ? "-inf" : "inf";
            // GDB nan payload: 全 52bit mantissa（含 quiet bit）
            // hex 值 = (hi20 << 32) | lo32，符号位在 sign 标志里单独输出
            String payload = Long.toHexString(mant >>> 32)  // hi 20 (no sign bit)
                    + String.format("%08x", mant & 0xFFFFFFFFL);  // lo 32
            return (sign == 1 ? "-nan(0x" : "nan(0x") + payload + ")";
        }
        return formatG(Double.longBitsToDouble(bits), 17);
    }

    /** GDB 风格 %.Ng：N 有效数字，剥尾零，按 exp 自适应 fixed/scientific */
    private static String formatG(double d, int precision)
    {
        if (d == 0.0)
        {
            // -0.0 == 0.0 is true, so the sign has to be read from the raw bits.
            return Double.doubleToRawLongBits(d) < 0 ? "-0" : "0";
        }
        // new BigDecimal(double) holds the exact binary value rather than the shortest decimal, so
        // rounding happens only once, here. For example, 0.1 is exactly 0.1000000000000000055511…,
        // which becomes 0.10000000000000001 at 17 digits.
        BigDecimal bd = new BigDecimal(d).round(new MathContext(precision, RoundingMode.HALF_EVEN));
        int exp10 = bd.precision() - bd.scale() - 1;
        if (exp10 < -4 || exp10 >= precision)
        {
            return formatSci(bd, exp10);
        }
        // This is the number of digits after the point that leaves exactly `precision` significant
        // digits. With 9 digits and exp10 = 2, six decimals remain. It is never negative because
        // exp10 < precision here.
        int frac = precision - 1 - exp10;
        return stripTrailingZeros(bd.setScale(frac, RoundingMode.HALF_EVEN).toPlainString());
    }

    private static String formatSci(BigDecimal bd, int exp10)
    {
        // The unscaled value carries the sign and the significant digits; for example, 1.5E+10 has
        // unscaled value 15 and prints 1.5e+10.
        String digits = bd.unscaledValue().toString();
        String sign = "";
        if (digits.charAt(0) == '-')
        {
            sign = "-";
            digits = digits.substring(1);
        }
        StringBuilder s = new StringBuilder(sign);
        s.append(digits.charAt(0));
        if (digits.length() > 1)
        {
            s.append('.');
            s.append(digits, 1, digits.length());
        }
        stripTrailingZeros(s);
        s.append(exp10 >= 0 ? "e+" : "e-");
        // The exponent has at least two digits, as in C: 1e5 prints 1e+05, and 1e300 prints
        // 1e+300.
        s.append(String.format("%02d", Math.abs(exp10)));
        return s.toString();
    }

    private static void stripTrailingZeros(StringBuilder s)
    {
        int dot = s.indexOf(".");
        if (dot >= 0)
        {
            int end = s.length();
            // At least one digit is kept after the point, then the point itself is dropped if only
            // zeros remain: "2.500" becomes "2.5", and "3.000" becomes "3".
            while (end > dot + 1 && s.charAt(end - 1) == '0')
                end--;
            if (end == dot + 1)
                end = dot;
            s.setLength(end);
        }
    }

    private static String stripTrailingZeros(String s)
    {
        // Integers keep their zeros, so "100" stays "100".
        if (!s.contains("."))
            return s;
        StringBuilder sb = new StringBuilder(s);
        stripTrailingZeros(sb);
        return sb.toString();
    }

    // ======================== LSB-first bit extraction ========================

    /**
     * 从连续内存字节中提取 LSB-first 位域。
     *
     * @param raw      字节数组
     * @param size     字节数（1/2/4/8）
     * @param bitOffset 起始位置（0=最低位）
     * @param bitSize  长度（1-63 时提取位域，否则返回完整值）
     * @param signed   true=有符号（做二补扩展），false=无符号
     * @return 提取的 long 值
     */
    public static long extractBitfield(byte[] raw, int size, int bitOffset, int bitSize, boolean signed)
    {
        // The value is always read as unsigned; sign extension below depends only on `signed` and
        // the field's top bit.
        long val = toLongLE(raw, size, false);
        // A bitSize of 0 or of at least 64 returns the full value.
        if (bitSize <= 0 || bitSize >= 64)
            return val;

        val = (val >>> bitOffset) & ((1L << bitSize) - 1);
        if (signed && ((val >> (bitSize - 1)) & 1) != 0)
        {
            val |= ~((1L << bitSize) - 1); // 二补扩展
        }
        return val;
    }

    // ======================== LE bytes to long helper ========================

    /** 小端序字节转 long（LSB first） */
    private static long toLongLE(byte[] raw, int size, boolean unsigned)
    {
        switch (size)
        {
        case 1:
            return unsigned ? (raw[0] & 0xFFL) : raw[0];
        case 2:
        {
            int v = (raw[0] & 0xFF) | ((raw[1] & 0xFF) << 8);
            // The (short) cast sign-extends bit 15, while the unsigned branch zero-extends.
            return unsigned ? (v & 0xFFFFL) : (short) v;
        }
        case 4:
        {
            long v = (raw[0] & 0xFFL) | ((raw[1] & 0xFFL) << 8)
                    | ((raw[2] & 0xFFL) << 16) | ((raw[3] & 0xFFL) << 24);
            // The (int) cast sign-extends bit 31.
            return unsigned ? (v & 0xFFFFFFFFL) : (int) v;
        }
        case 8:
            // The bit pattern is the same whether signed or unsigned; callers use
            // Long.toUnsignedString when needed.
            return (raw[0] & 0xFFL) | ((raw[1] & 0xFFL) << 8)
                    | ((raw[2] & 0xFFL) << 16) | ((raw[3] & 0xFFL) << 24)
                    | ((raw[4] & 0xFFL) << 32) | ((raw[5] & 0xFFL) << 40)
                    | ((raw[6] & 0xFFL) << 48) | ((raw[7] & 0xFFL) << 56);
        default:
            return 0L;
        }
    }

    // ======================== type classification ========================

    static boolean isUnsignedType(String type)
    {
        if (type == null)
            return false;
        // This is a case-insensitive substring match, so names such as "uint8_t" or "UINT32"
        // count.
        String t = type.toLowerCase();
        return t.contains("unsigned") || t.contains("uint") || (t.contains("size_t") && !t.contains("ssize_t"));
    }

    static boolean isFloatType(String type)
    {
        if (type == null)
            return false;
        String t = type.toLowerCase();
        return t.contains("float") || t.contains("double");
    }
}
