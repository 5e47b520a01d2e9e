package app.data;

/**
 * 接口
 * 将下列成员变量使用 (public static final) 修饰符定义，并且只能为常量。
 *
 */
public interface IntCombiner {
    /**
     * Type codes run 1 to 3; combine takes no type code.
     */
    public static final int TYPE_FIRST = 1;
    public static final int TYPE_SECOND = 2;
    public static final int TYPE_THIRD = 3;

    //定义接口抽象方法，抽象方法默认使用 public abstract 修饰
    public int combine(int a, int b);

}
