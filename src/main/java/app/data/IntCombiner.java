package app.data;

/**
 * 接口
 * 将下列成员变量使用 (public static final) 修饰符定义，并且只能为常量。
 *
 */
public interface IntCombiner {
    /**
     * Header modes: hidden, pushed up by the next group, pinned at the top.
     */
    public static final int HEADER_HIDDEN = 1;
    public static final int HEADER_PUSHED_UP = 2;
    public static final int HEADER_PINNED = 3;

    //定义接口抽象方法，抽象方法默认使用 public abstract 修饰
    public int getHeaderMode(int groupPosition, int childPosition);

}
