package Class.Base;

import android.app.Application;
import android.content.Context;

/**
 * 应用入口：保存全局的应用上下文
 */
public class HjtApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
