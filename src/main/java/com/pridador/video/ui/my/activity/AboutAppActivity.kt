/*
 * Shows the about screen with the installed version name and lets the user ask for an update
 * check, at most once per second. A tap sets a listener on the UpdateManger instance from
 * getInstance, then starts a check unless one is already running; in that case only a toast
 * appears. When an update exists, onUpdate copies the server's update data into an UpdateEntity
 * and passes it to the b_2 call chain. For a non-forced update under the hard-coded package id, it
 * opens the store listing through openMarket instead.
 */
package com.pridador.video.ui.my.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.cylara.app.R
import com.jakewharton.rxbinding4.view.clicks
import com.pridador.delegatelib.BaseActivity
import com.pridador.video.bean.UpgradeAppBean
import com.pridador.video.upgrade.UpdateManger
import com.xuexiang.xupdate.entity.UpdateEntity
import d.n.a.b_2
import kotlinx.android.synthetic.main.activity_about_app.*
import lib.common.base.widget.toast.ToastHelper
import java.util.concurrent.TimeUnit

class AboutAppActivity : BaseActivity() {

    companion object {

        fun startWith(context: Context) {
            context.startActivity(Intent(context, AboutAppActivity::class.java))
        }
    }

    private fun checkForUpdate() {
        val updateManager = UpdateManger.getInstance(this)
        // The listener is set before check is called below so that the result of that check
        // reaches this screen; each tap sets it again.
        updateManager.setUpdateListener( object : UpdateManger.UpdateListener{
            // Nothing happens here; the outcome is handled only through onUpdate and onNoUpdate.
            override fun onCheckComplete(success: Boolean, fromUser: Boolean) {
            }

            override fun onUpdate(upgradeAppBean: UpgradeAppBean) {

                // The package name decides the update route: builds under any other package always
                // get the in-app update dialog, while "com.cylara.app" only does so for forced
                // updates.
                if (packageName != "com.cylara.app") {
                    val updateEntity = UpdateEntity()
                    updateEntity.setDownloadUrl(upgradeAppBean.updateData.downlink)
                    updateEntity.setHasUpdate(true)
                    // setForce gets true only when type equals "force" exactly; any other value,
                    // including "Force", gives an optional update.
                    updateEntity.setForce(upgradeAppBean.updateData.type == "force")
                    updateEntity.setUpdateContent(upgradeAppBean.updateData.desc)
                    updateEntity.setVersionName(upgradeAppBean.updateData.version)
                    b_2
                        .h(this@AboutAppActivity)
                        .b(true)
                        .a().update(updateEntity)
                } else {
                    if (upgradeAppBean.updateData.type == "force") {
                        val updateEntity = UpdateEntity()
                        updateEntity.setDownloadUrl(upgradeAppBean.updateData.downlink)
                        updateEntity.setHasUpdate(true)
                        // This branch is entered only when type is "force", so true is always
                        // passed here.
                        updateEntity.setForce(upgradeAppBean.updateData.type == "force")
                        updateEntity.setUpdateContent(upgradeAppBean.updateData.desc)
                        updateEntity.setVersionName(upgradeAppBean.updateData.version)
                        b_2
                            .h(this@AboutAppActivity)
                            .b(true)
                            .a().update(updateEntity)
                    } else {
                        // A non-forced update for "com.cylara.app" sends the user to the app store
                        // listing instead of downloading in-app.
                        openMarket("com.cylara.app")
                    }
                }
            }

            override fun onNoUpdate() {
                ToastHelper.showRes(this@AboutAppActivity, R.string.check_new_failed)
            }

        })

        // A tap during a running check starts no second check; the user only sees a toast.
        if (!updateManager.isChecking()) {
            updateManager.check(true, this)
        } else {
            ToastHelper.show(this@AboutAppActivity, "正在检查更新")
        }

    }

    fun openMarket(appPkg: String) {
        try {
            // An empty or null package id returns silently without sending any intent.
            if (TextUtils.isEmpty(appPkg)) {
                return
            }
            val uri = Uri.parse("market://details?id=$appPkg")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initTitleAndVersion() {
        layout_title.setBackgroundColor(ContextCompat.getColor(this, R.color.color_white))
        tv_title_name.text = "关于美视"

        // Read from the package manager at runtime, so both labels match the installed build;
        // versionName 1.2.0 shows as "v 1.2.0" in each.
        val versionName = application.packageManager.getPackageInfo(packageName, 0).versionName
        tv_app_version.text = "v $versionName"
        tv_check_version.text = "v $versionName"
    }

    @SuppressLint("CheckResult")
    private fun bindListeners() {
        iv_title_back.setOnClickListener {
            finish()
        }

        // throttleFirst passes the first click in each one-second window and drops the rest. The
        // returned subscription is not kept, which is why CheckResult is suppressed above.
        layout_check_update.clicks()
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe {
                checkForUpdate()
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_app)
        initTitleAndVersion()
        // Both helpers run after setContentView because the synthetic view properties they use
        // need the inflated layout.
        bindListeners()
    }


}
