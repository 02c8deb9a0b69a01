// 替身：uni-app 插件 SDK（任何仓库都不提供）。宿主交给模块的 JS 回调。
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
