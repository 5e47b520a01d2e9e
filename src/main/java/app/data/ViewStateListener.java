package app.data;

import android.view.View;

/**
 * 定义视图状态的接口
 * 接口中定义的方法为公有、抽象的，所以可以省略修饰符。
 * 接口中没有构造方法，不能实例化对象
 *
 */

public interface ViewStateListener {

    // 接口中没有方法体，所以要在实现该接口的类中重写方法
    //传入参数,定义回调方法
    public void onViewStateChanged(View v, int groupPosition, boolean isExpanded);
}
