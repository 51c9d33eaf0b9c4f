// Stand-in for the XUpdate library's update facade (name kept as the app uses it): asks the user and starts the app's UpdateService.
package d.n.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.xuexiang.xupdate.entity.UpdateEntity;

public class b_2 {
    private final Context context;
    private boolean cancelable;

    private b_2(Context context) {
        this.context = context;
    }

    public static b_2 h(Context context) {
        return new b_2(context);
    }

    /** Whether the user may close the dialog without updating. */
    public b_2 b(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public b_2 a() {
        return this;
    }

    /** Shows the update dialog; "立即更新" hands the download to the app's UpdateService. */
    public void update(UpdateEntity entity) {
        if (!entity.isHasUpdate()) return;
        boolean force = entity.isForce();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(entity.getVersionName())
                .setMessage(entity.getUpdateContent())
                .setCancelable(cancelable && !force)
                .setPositiveButton("立即更新", (dialog, which) -> context.startService(new Intent()
                        .setClassName(context, "com.pridador.video.upgrade.UpdateService")
                        .putExtra("url", entity.getDownloadUrl())
                        .putExtra("is_force", force)));
        if (!force) builder.setNegativeButton("取消", null);
        builder.show();
    }
}
