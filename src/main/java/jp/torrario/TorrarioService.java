/*
 * Bound service that answers Messenger requests with the device's Android ID. The binder comes
 * from a Messenger wrapping TorrarioHandler. Only messages whose what equals the request code get
 * a reply; all others are ignored. The reply carries the ID in a Bundle under TORRARIO_ID and is
 * sent to the request's replyTo Messenger, so a client must set replyTo to receive it.
 */
package jp.torrario;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

public class TorrarioService extends Service {

    private Messenger msger;
    private Messenger replyMsger;

    private static final int TORRARIO_REQUEST_ID = 10001;
    private static final int TORRARIO_RESPONSE_ID = 20001;

    @Override
    public void onCreate() {
        super.onCreate();

        // Messengerオブジェクトのインスタンス生成
        msger = new Messenger(new TorrarioHandler(getApplicationContext()));
    }

    /*
     * ServiceがBindされたとき呼び出される
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.v("Torrario:Service", "Bindしました");
        // Every client binds to the same Messenger created in onCreate, so all requests are
        // handled by the one handler.
        return msger.getBinder();
    }

    /*
     * ハンドラ
     */
    class TorrarioHandler extends Handler {
        private Context context;

        public TorrarioHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == TorrarioService.TORRARIO_REQUEST_ID) {
                // AndroidIDを取得
                String id = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                try {
                    Message reply = Message.obtain(null, TORRARIO_RESPONSE_ID);
                    Bundle bundle = new Bundle();
                    // subSequence over the whole length passes the complete ID as a CharSequence.
                    bundle.putCharSequence("TORRARIO_ID", id.subSequence(0, id
                            .length()));
                    reply.setData(bundle);
                    msg.replyTo.send(reply);
                } catch (RemoteException e) {
                    // Send failures, for example when the client's process has died, are only
                    // logged. No reply is retried.
                    Log.v("Torrario:Service", "送信エラー");
                }
            }
        }
    }
}
