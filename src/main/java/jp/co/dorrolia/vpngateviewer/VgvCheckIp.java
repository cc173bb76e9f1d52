/*
 * Watches for a change of the device's global IP address. It starts with the previous address
 * taken from the starting intent and checks every 15 seconds on a timer thread. Each tick starts a
 * worker thread, unless one is still running, which fetches the current address when a connection
 * exists. When the address differs, the worker looks up an area name, broadcasts the address and
 * area when that name is non-empty, and stops the service. The timer and worker threads share the
 * address and a busy flag.
 */
package jp.co.dorrolia.vpngateviewer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

public final class VgvCheckIp extends Service {

    /**
     * Written by the worker and read by the next worker on another thread, so it is volatile to
     * keep updates visible.
     */
    private volatile String nowGlobalIp = "";

    /**
     * Set by the timer thread and cleared by the worker, so at most one lookup runs at a time; the
     * single timer thread is the only caller that sets it.
     */
    private volatile boolean checking;

    /**
     * A daemon timer, so its thread does not keep the process alive; it is cancelled in onDestroy.
     */
    private final Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        // 使用しない
        return null;
    }

    @Override
    public void onCreate() {
        nowGlobalIp = "";
        checking = false;
    }

    @Override
    public void onDestroy() {
        // タイマーを停止する
        timer.cancel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Seeds the comparison value; the first check runs 15000 ms later and repeats every 15000
        // ms, and each further start schedules another task on the same timer.
        nowGlobalIp = intent.getStringExtra("nowGlobalIpString");
        // タイマーを開始する
        timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        // グローバルIPの変更確認
                        checkGlobalIp();
                    }
                }, 15000L, 15000L);
        // The system does not recreate the service after killing it unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    // グローバルIPの変更確認
    private void checkGlobalIp(){
        // グローバルIPの変更確認が既に動作中の場合は何もしない
        if(checking){
            return;
        }
        checking = true;
        // グローバルIPの変更確認スレッドを生成し、実行する
        new Thread(
                new Runnable(){
                    @Override
                    public final void run(){
                        // 接続状態を確認する
                        HttpClient client = new HttpClient();
                        try {
                            // With no connection the lookup is skipped, but the busy flag is still
                            // cleared below.
                            if(client.getConnectionType(getApplicationContext()) != HttpClient.ConnectionType.OFF) {
                                // グローバルIPと、それを逆引きした結果であるホスト名を取得する
                                // ○グローバルIPの取得
                                // ○グローバルIPのホスト名の取得
                                HttpClient.HostInfo hostInfo = new HttpClient().fetchGlobalIpInfo("https://lookup.example/_vpngate_hostarea/gethostname.php?rawip=", 15);
                                // 前回のグローバルIPと、取得したグローバルIPを比較する
                                if(!nowGlobalIp.equals(hostInfo.getIpAddress())){
                                    // グローバルIPが変更された場合
                                    // ○現在のグローバルIPを更新する
                                    nowGlobalIp = hostInfo.getIpAddress();
                                    // ○広域エリア名、狭域エリア名を取得する
                                    HttpClient areaClient = new HttpClient();
                                    // An empty result counts as a failed area lookup, yet the
                                    // service still stops after the address change.
                                    String areaName = areaClient.lookupAreaName(VgvCheckIp.this, 15, new java.util.ArrayList<>(), new java.util.HashMap<>(), nowGlobalIp);
                                    // 取得した結果をインテントに追加する
                                    // ○ 取得に成功していたら放送受信者に送信する
                                    if(areaName.length() > 0){
                                        Intent intent = new Intent();
                                        intent.putExtra("ip", nowGlobalIp);
                                        intent.putExtra("ar", areaName);
                                        // Receivers must register this exact action to get the
                                        // "ip" and "ar" extras.
                                        intent.setAction("IpAreaBroadcastReceiverAction");
                                        getBaseContext().sendBroadcast(intent);
                                    }
                                    // ○サービスを停止する
                                    stopSelf();
                                }
                            }
                        } catch (Exception e) {
                            // A lookup that fails, as while a tunnel comes up, is tried again at
                            // the next tick
                        }
                        // グローバルIP変更確認が終了したことを示す
                        checking = false;
                    }
                }
        ).start();
    }

    public VgvCheckIp(){
        // The timer is created here because the field is final; a daemon timer thread ends with
        // the process.
        timer = new Timer(true);
    }
}
