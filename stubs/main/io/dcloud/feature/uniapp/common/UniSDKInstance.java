// 替身：uni-app 插件 SDK（任何仓库都不提供）。宿主页面的实例，持有页面的 Context。
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
