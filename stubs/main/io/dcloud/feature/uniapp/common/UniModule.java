// 替身：uni-app 插件 SDK（任何仓库都不提供）。模块基类：宿主在调用前设好 mUniSDKInstance。
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
