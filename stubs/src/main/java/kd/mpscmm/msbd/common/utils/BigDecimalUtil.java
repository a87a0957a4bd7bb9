/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：BigDecimal 常量与空值安全的运算、比较 */
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtil {
    public static final BigDecimal ZERO = BigDecimal.ZERO;
    public static final BigDecimal ONE = BigDecimal.ONE;
    public static final BigDecimal HUNDRED = new BigDecimal(100);
    /** divide 的默认精度 */
    private static final int SCALE = 10;

    public static BigDecimal getNotNull(BigDecimal value) {
        return value == null ? ZERO : value;
    }

    /** 为空或为零 */
    public static boolean isBlank(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    public static boolean isNotBlank(BigDecimal value) {
        return !isBlank(value);
    }

    /** a / b，精度 10 位四舍五入；除数为空或零时得 0 */
    public static BigDecimal divide(BigDecimal a, BigDecimal b) {
        if (isBlank(b)) {
            return ZERO;
        }
        return getNotNull(a).divide(b, SCALE, RoundingMode.HALF_UP);
    }

    /** 按数值比较（忽略精度），两者都为空视为相等 */
    public static boolean equals(BigDecimal a, BigDecimal b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.compareTo(b) == 0;
    }

    /** value × (1 + rate) */
    public static BigDecimal getByGrowRate(BigDecimal value, BigDecimal rate) {
        return getNotNull(value).multiply(ONE.add(getNotNull(rate)));
    }

    /** a > b（空值按 0） */
    public static boolean largeThan(BigDecimal a, BigDecimal b) {
        return getNotNull(a).compareTo(getNotNull(b)) > 0;
    }

    public static boolean largeZero(BigDecimal value) {
        return largeThan(value, ZERO);
    }
}
