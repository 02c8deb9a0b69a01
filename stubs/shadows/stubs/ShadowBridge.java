// 替身：Go 采集核心（zcg.Bridge 的本地方法，libgojni）。TUN 网络栈与游戏协议解码没有任何仓库提供，
// 这里是 Robolectric 的 shadow（在 robolectric.properties 里启用），不联网：保存服务交给它的东西，
// 在 statusJSON() 里如实报告；start 阻塞到 stop()，dropConnection 让正在运行的 start 返回错误，如同连接断开。
package stubs;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import zcg.Bridge;
import zcg.Logger;
import zcg.Protector;

@Implements(Bridge.class)
public class ShadowBridge {
    private Logger logger;
    private boolean paused;
    private boolean battlesList;
    private String server = "";
    private boolean running;
    private String exitError = "";
    private int session;

    @Implementation
    protected synchronized void setConfig(boolean battlesList) { this.battlesList = battlesList; }

    @Implementation
    protected void setDataDir(String path) {}

    @Implementation
    protected synchronized void setLogger(Logger l) { logger = l; }

    @Implementation
    protected synchronized void setPaused(boolean on) { paused = on; }

    @Implementation
    protected void setProtector(Protector p) {}

    @Implementation
    protected synchronized String start(String server, String token, String dataDir, long fd) {
        this.server = server;
        exitError = "";
        if (logger != null) logger.log("[core] 已启动 server=" + server + " fd=" + fd);
        running = true;
        int mine = ++session;
        try {
            // stop() 结束的是它之前的那次 start：之后马上又 start，旧的一次也照样返回
            while (running && session == mine) wait();
        } catch (InterruptedException e) {
            running = false;
            return "interrupted";
        }
        return exitError;
    }

    @Implementation
    protected synchronized void stop() {
        running = false;
        notifyAll();
    }

    @Implementation
    protected synchronized String statusJSON() throws JSONException {
        return new JSONObject()
                .put("running", running)
                .put("paused", paused)
                .put("battlesList", battlesList)
                .put("server", server)
                .toString();
    }

    /** 控制：让正在运行的 start 以 error 返回，如同与服务器的连接断开。 */
    public synchronized void dropConnection(String error) {
        if (!running) return;
        exitError = error;
        running = false;
        notifyAll();
    }
}
