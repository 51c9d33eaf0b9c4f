/*
 * Lets the signed-in user edit nickname, avatar, sex, age and description, starting from a user
 * record stored as JSON in preferences. Each dialog writes its pick into both a view and a field
 * (sex, ageIndex, description), and the confirm button compares these with the loaded record,
 * refusing to submit when nothing changed. A new avatar comes back through onActivityResult, is
 * cropped, and its result URI is kept in captureUri. On submit that image is uploaded under a
 * generated key before the profile request goes to the view model. On success the observer writes
 * the edited record back to preferences, sets a result code from the keys that were sent, and
 * finishes.
 */
package com.pridador.video.ui.my.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.widget.Toast
import androidx.activity.viewModels
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.cylara.app.R
import com.pridador.baselib.util.Preference
import com.pridador.delegatelib.BaseActivity
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.video.bean.UserInfo
import com.pridador.video.selector.MimeType
import com.pridador.video.selector.ui.MatisseImageActivity
import com.pridador.video.ui.my.viewmodel.EditUserViewModel
import kotlinx.android.synthetic.main.activity_edit_user_info.*
import modules.core.base.util.AgeUtil
import modules.core.base.widget.crop.ImageUtil
import lib.common.base.widget.toast.ToastHelper
import common.core.net.ServiceLocator as ServiceFactory
import com.pridador.imageload.load
import base.common.api.account.AccountApi
import modules.core.video.api.CommonApi
import modules.core.video.picker.MatisseLauncher
import modules.core.video.picker.engine.impl.ImageEngine
import modules.core.video.ui.dialog.DescriptionDialog
import app.core.video.ui.widget.KeyboardChangeListener
import modules.core.video.ui.dialog.LoadingDialog
import modules.core.video.ui.dialog.NickNameDialog
import com.app.video.ui.dialog.PermissionSettingDialog as PermissionDialog
import app.common.video.ui.dialog.ConfirmDialog as SaveConfirmDialog
import modules.core.video.ui.dialog.sheet.AgeDialog
import modules.core.video.ui.dialog.sheet.OptionDialog
import modules.core.video.ui.dialog.sheet.SexDialog
import modules.core.video.ui.permission.helper.PermissionHelper
import app.core.video.upload.CosXmlFactory
import com.tencent.cos.xml.listener.CosXmlResultListener
import java.io.File

/**
 * Implements the keyboard callback so that hiding the soft keyboard also closes the nickname and
 * description dialogs.
 */
class EditUserInfoActivity : BaseActivity(), KeyboardChangeListener.KeyboardChangeCallback {

    private val viewModel by viewModels<EditUserViewModel>()

    /**
     * JSON of the user record under the "userInfo" key. onCreate finishes when it is empty, and
     * the success observer overwrites it with the edited record.
     */
    private var mUserInfo by Preference("userInfo", "", "userInfo")
    /**
     * Parsed once, on first access; later writes to mUserInfo do not refresh it, so every change
     * check compares against the record as it was loaded.
     */
    private val user by lazy { Gson().fromJson(this.mUserInfo,UserInfo::class.java) }
    private val api: AccountApi by lazy {
        ServiceFactory.create(AccountApi::class.java)
    }
    private val commonApi: CommonApi by lazy {
        ServiceFactory.create(CommonApi::class.java)
    }
    /**
     * Body of the "major" field in the update request. It is cleared and refilled on each submit,
     * and the success observer reads it afterwards to choose the result code, so it must still
     * hold the last submitted keys at that point.
     */
    private val major by lazy { HashMap<String, Any>() }
    private val loadingPop by lazy { LoadingDialog(this, false) }
    private val settingDialog by lazy { PermissionDialog(this) }
    /**
     * Nickname as loaded; it is the baseline for the nickname change checks in the confirm button,
     * onBackPressed, submitProfile and showSaveResult.
     */
    private var userName = ""
    private var mUserToken by Preference("userToken", "", "userInfo")

    companion object Launcher {
        // Opens the editor for a result with request code 1001; on a successful save the activity
        // replies with 1000, 1001 or 1002.
        fun start(fragment: Fragment) {
            val intent = Intent(fragment.requireContext(), EditUserInfoActivity::class.java)
            fragment.startActivityForResult(intent, 1001)
        }
    }

    private val mOptionDialog by lazy {
        OptionDialog(this).apply {
            callback = object : OptionDialog.OptionDialogCallback {
                override fun onSelectFromAlbum() {
                 MatisseLauncher.from(this@EditUserInfoActivity)
                        .choose(MimeType.ofImage())
                        .theme(R.style.Matisse_Dracula)
                        .countable(true)
                        .capture(false)
                        .maxSelectable(1)
                        .autoHide(true)
                        .spanCount(1)
                        .imageEngine(ImageEngine())
                        .launch(MatisseImageActivity::class.java)
                }

                // The photo path is the app's external DCIM directory plus the current millis,
                // with a .png suffix. From Android N a FileProvider URI under the
                // "<package>.provider" authority is used, and earlier a plain file URI. The grant
                // flags let the camera write to it. If getExternalFilesDir returns null, nothing
                // is launched.
                override fun onTakePhoto() {
                    val photoDir =
                        getExternalFilesDir(Environment.DIRECTORY_DCIM)
                    if (photoDir != null) {
                        if (!photoDir.exists()) {
                            photoDir.mkdirs()
                        }
                        captureFile = File(photoDir.path + File.separator + System.currentTimeMillis() + ".png")
                        photoUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            FileProvider.getUriForFile(
                                this@EditUserInfoActivity,
                                "$packageName.provider",
                                captureFile!!
                            )
                        } else {
                            Uri.fromFile(captureFile)
                        }
                        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                        intent.addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )
                        // Request code 10001 is handled in onActivityResult, which crops the file
                        // at photoUri.
                        startActivityForResult(intent, 10001)
                    }
                }
            }
        }
    }

    /**
     * Result of the cropper. A non-null value means a new avatar is waiting to be uploaded; it is
     * set only in handleImageResult.
     */
    private var captureUri: Uri? = null
    // Where the camera writes its photo; kept in the saved state while the camera is in front.
    private var photoUri: Uri? = null
    private var captureFile: File? = null

    private val nickDialog by lazy {
        NickNameDialog(this, R.style.dialog_center)
            .apply {
            setOnNickNameChangeListener(object : NickNameDialog.OnNickNameChangeListener {
                override fun onNickNameChanged(nickName: String?) {
                    nickName?.let { tv_nick_name.text = it }
                }
            })
   }
    }
    /**
     * 0 and 1 map to the two sex labels; any other value leaves the label as it is. bindUserInfo
     * replaces the default with the stored value.
     */
    private var sex = 2
    private val mKeyboardChangeListener by lazy { KeyboardChangeListener(this) }

    private val sexDialog by lazy {
        SexDialog(this).apply {
            setOnSexSelectedListener(object : SexDialog.OnSexSelectedListener {
                override fun onSexSelected(which: Int) {
                    sex = which
                    if (which == 0) {
                        tv_user_sex.text = "男"
                    } else if (which == 1) {
                        tv_user_sex.text = "女"
                    }
                }
            })
        }
    }

    /**
     * Position in AgeUtil's age list, sent as "birth". It stays -1 when the loaded age is empty.
     */
    private var ageIndex = -1

    private var originalAgeIndex = -1

    private val ageDialog by lazy {
        AgeDialog(this).apply {
            setOnAgeSelectedListener(object : AgeDialog.OnAgeSelectedListener {
                override fun onAgeSelected(which: Int) {
                    ageIndex = which
                    // The label shows the age converted back from the index, not the index itself.
                    tv_user_age.text = AgeUtil.instance.toAge(which).toString()
                }
            })
        }
    }

    private var description = ""
    private val descriptionDialog by lazy {
        DescriptionDialog(
            this,
            R.style.dialog_center
        ).apply {
            setOnDescriptionChangeListener(object : DescriptionDialog.OnDescriptionChangeListener {
                override fun onDescriptionChanged(text: String?) {
                    text?.let { tv_user_des.text = it
                        description = it
                    }
                }
            })
        }
    }

    /**
     * Only onConfirm is handled here, and it finishes without saving.
     */
    private val saveDialog by lazy {
        SaveConfirmDialog(
            this,
            "您修改的资料未保存!",
            "取消",
            "放弃"
        ).apply {
            listener = object : SaveConfirmDialog.ConfirmListener {
                override fun onConfirm() {
                    finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before anything else, so a camera result delivered after the activity is
        // recreated can still find the photo.
        photoUri = savedInstanceState?.getParcelable("photoUri")
        setContentView(R.layout.activity_edit_user_info)
        // With no stored record there is nothing to bind or edit, so the screen closes before any
        // view is filled.
        if(mUserInfo.length == 0) {
            finish()
            return
        }
        bindUserInfo()
        setListeners()
        // Runs after the view model reports success: it restores the button, shows the result
        // toast, saves the record, sets the result code and finishes.
        viewModel.successLiveData.observe(this) {
            loadingPop.dismiss()
            btn_sure.isClickable = true
            loadingPop.dismiss()
            showSaveResult()
            val name = tv_nick_name.text.toString().trim()
            // The trimmed nickname is written to both userName and nickName, and age is stored as
            // the label text rather than as the index.
            mUserInfo = Gson().toJson(user.copy(userName = name, nickName = name, sex = sex, age = tv_user_age.text.toString(), description = description))
            // The result code depends on what was sent. Name and avatar both sent gives 1000; only
            // the name gives 1001; only the avatar gives 1002; neither sets no result.
            if(major.containsKey("userName") && major.containsKey("userAvatar")) {
                setResult(1000)
            } else if (major.containsKey("userName")) {
                setResult(1001);
            }else if (major.containsKey("userAvatar")) {
                setResult(1002);
            }
            finish()
        }
        // On failure the button becomes clickable again so the user can retry, and the server's
        // message is shown in the toast.
        viewModel.errorLiveData.observe(this) { e ->
            btn_sure.isClickable = true
            loadingPop.dismiss()
            ToastHelper.show(this,"更新失败,${e.responseMessage}")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("photoUri", photoUri)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the keyboard listener from the view tree so it does not keep calling back into
        // a destroyed activity.
        mKeyboardChangeListener.contentView?.viewTreeObserver?.removeOnGlobalLayoutListener(mKeyboardChangeListener)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission outcomes are passed to PermissionHelper with the same request code.
        PermissionHelper.handleResult(this, requestCode, grantResults)
    }

   private fun bindUserInfo(){
       tv_title_name.text = "编辑信息"
       userName = user.userName;
       sex = user.sex
       description = user.description

       // Both indexes come from the same stored age, so they start out equal. For example, age
       // "25" gives toIndex(25) for both, and only an age pick makes them differ.
       if(user.age.isNotEmpty()) {
           ageIndex = AgeUtil.instance.toIndex(user.age.toInt())
           originalAgeIndex = AgeUtil.instance.toIndex(user.age.toInt())
       }

        iv_user_header.load(user.userPhoto, radius = 38)
        tv_nick_name.setText(user.userName)
        tv_user_id.setText(user.id)
        if(user.sex == 0){
            tv_user_sex.setText("男")
        } else if (user.sex == 1)
        {
            tv_user_sex.setText("女")
        }
        tv_user_age.text = user.age
        tv_user_des.text = user.description
    // Registers this activity for keyboard visibility changes.
    mKeyboardChangeListener.callback = this
    }

    private fun setListeners() {
        iv_title_back.setOnClickListener {
            onBackPressed()
        }

        iv_user_header.setOnClickListener {
            showOptionDialog()
        }

        tv_nick_name.setOnClickListener {
            showNickNameDialog(tv_nick_name.text.toString().trim())
        }

        tv_user_sex.setOnClickListener {
            sexDialog.show(sex)
        }

        tv_user_age.setOnClickListener {
            ageDialog.show()
        }

        tv_user_des.setOnClickListener {
            showDescriptionDialog(tv_user_des.text.toString().trim())
        }

        // Checks run in order: the nickname must be non-empty, at most 12 characters as counted by
        // String.length, and something must differ from the loaded record.
        btn_sure.setOnClickListener {
            val nickName = tv_nick_name.text.toString().trim()
            if(nickName.isEmpty()) {
                ToastHelper.show(this,"昵称不能为空")
                return@setOnClickListener
            }
            if(nickName.length > 12) {
                ToastHelper.show(this,"昵称不能超过12个字符")
                return@setOnClickListener
            }
            // Sex, age and description are compared with the loaded record, the avatar counts as
            // changed when captureUri is set, and the name is compared with userName. For example,
            // only changing the age from index 3 to 5 passes this check.
            if(userName == nickName
                && captureUri == null
                && user.sex == sex
                && ageIndex == originalAgeIndex
                && description == user.description) {
                ToastHelper.show(this,"修改后才能提交")
                return@setOnClickListener
            }
            // The button stays disabled until the success observer, the error observer or an
            // upload failure re-enables it, which blocks repeat submits.
            loadingPop.show()
            btn_sure.isClickable = false
            // Without a new image, submitProfile is called with no key, so no userAvatar is sent.
            // A new image is uploaded first and its key sent.
            if(captureUri == null) {
                submitProfile(name = nickName)
            } else {
                // The key combines the user id and the current millis; for example, user 42 at
                // millis 123 gives "avatar/42_123.png". The profile update then refers to the
                // image by this key.
                val key = "avatar/${user.userId}_${System.currentTimeMillis()}.png"
                CosXmlFactory.create(this, "YOUR_SECRET_ID", "YOUR_SECRET_KEY", true).upload(key, captureUri!!.path!!, null, object : CosXmlResultListener {
                    override fun onSuccess(cosPath: String) {
                        // Both callbacks post back to the UI thread because they touch views and
                        // dialogs.
                        runOnUiThread { submitProfile(key, nickName) }
                    }

                    override fun onFail(e: Exception) {
                        runOnUiThread {
                            btn_sure.isClickable = true
                            loadingPop.dismiss()
                            ToastHelper.show(this@EditUserInfoActivity, "更新失败,${e.message}")
                        }
                    }
                })
            }
        }

    }

    private fun showNickNameDialog(text: String) {
        nickDialog.setNickName(text)
        nickDialog.show()
    }

    /**
     * Closing the keyboard dismisses both text dialogs, whichever one is open.
     */
    override fun onKeyboardVisibilityChanged(isShow: Boolean, keyboardHeight: Int) {
        if (!isShow) {

            nickDialog.dismiss()
            descriptionDialog.dismiss()
        }
    }

    private fun showDescriptionDialog(text: String) {
        descriptionDialog.setDescription(text)
        descriptionDialog.show()
    }

    private fun showOptionDialog() {
        mOptionDialog.show()
    }

    private fun resetState() {

    }

    /**
     * Uses the same change checks as the confirm button. Any difference asks before leaving
     * through saveDialog; otherwise the screen closes at once.
     */
    override fun onBackPressed() {
        val nickName = tv_nick_name.text.toString().trim()
        if(userName == nickName
            && captureUri == null
            && user.sex == sex
            && ageIndex == originalAgeIndex) {
            if(description == user.description) {
                finish()
                return
            }
        }
        saveDialog.show()
    }

    /**
     * Builds the same request as submitProfile, but adds "action" = 1 and never includes an
     * avatar. The local map is the same object as major.
     */
    private fun updateUserName(newName : String)
    {
        major.clear()
        major["action"] = 1
        val map = major
        if (userName != newName) {
            map["userName"] = newName
        }
        map["sex"] = sex
        map["birth"] = ageIndex
        map["description"] = description
        viewModel.updateUserInfo(
            mUserToken,
            PostJsonBodyBuilder()
                .add("major", major)
                .build()
        )
    }

    /**
     * sex, birth and description are always sent, and userName only when it differs. userAvatar is
     * sent only when an image was cropped and a key was given. For example, an unchanged name plus
     * a new avatar sends userAvatar, sex, birth and description.
     */
    private fun submitProfile(key: String = "", name: String) {
        major.clear()
        val isSame = userName == name
        if (!isSame ) {
            major["userName"] = name
        }
        if (captureUri != null && key.isNotEmpty()) {
            major["userAvatar"] = key
        }
        major["sex"] = sex
        major["birth"] = ageIndex
        major["description"] = description
        viewModel.updateUserInfo(
            mUserToken,
            PostJsonBodyBuilder()
                .add("major", major)
                .build()
        )
    }
    /**
     * Code 9162 with an image sends it to the cropper, and the crop request code delivers the
     * cropped result. Both of these need non-null data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            if (requestCode == 9162 && resultCode == Activity.RESULT_OK) {
                // picked image goes to cropping
                val imageUri = data.data
                if (imageUri != null) {
                    cropImage(imageUri)
                }
            } else if (requestCode == ImageUtil.REQUEST_CROP) {
                // cropping finished
                handleImageResult(resultCode, data)
            }
        }
        // This is checked outside the data != null branch because a camera given EXTRA_OUTPUT may
        // return no intent data. The photo is read from photoUri instead.
        if (requestCode == 10001) {
            if (resultCode == RESULT_OK) {
                // The photo was written to photoUri, so that URI is what gets cropped.
                cropImage(photoUri!!)
            }
        }
    }

   /**
    * The crop writes a square image to "cropped_<millis>.png" in the app's external DCIM
    * directory. The result comes back under ImageUtil.REQUEST_CROP.
    */
   private fun cropImage(uri: Uri){
       val  file = File(getExternalFilesDir("/DCIM"), "cropped_" + System.currentTimeMillis()+".png")
       val destinationUri = Uri.fromFile(file);
       ImageUtil.crop(uri,destinationUri).setSquare(true).build().start(this)
   }

    /**
     * The dialog listener is attached only once. Confirming opens this app's system settings page
     * with request code 2000, and cancelling does nothing.
     */
    private fun checkStoragePermission() {
        if (settingDialog.getListener() == null) {
            settingDialog.setListener(object : PermissionDialog.OnDialogClickListener {
                override fun cancel() {
                }

                override fun onConfirm() {
                    val intent = Intent().apply {
                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        data = Uri.parse("package:$packageName")
                        addCategory(Intent.CATEGORY_DEFAULT)
                        addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    }
                    startActivityForResult(intent, 2000)
                }
            })
        }
        settingDialog.showDialog()
    }

    /**
     * A successful crop stores the new URI and previews it right away. A crop error shows its
     * message, and any other result leaves captureUri as it was.
     */
    private fun handleImageResult(resultCode: Int, result: Intent) {
        if (resultCode == Activity.RESULT_OK) {
            captureUri = ImageUtil.getResultUri(result)
            iv_user_header.load(captureUri, radius = 76)
        } else if (resultCode == ImageUtil.RESULT_ERROR) {
            val e = ImageUtil.getError(result)
            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Called before the record is saved, so it still compares against the loaded values. An
     * unchanged name, avatar and description give the plain success toast, while any change to
     * them gives the review-pending toast; sex and age do not affect which toast is shown.
     */
    private fun showSaveResult(){
        val name = tv_nick_name.text.toString().trim()
        if(userName  == name &&  captureUri == null && description == user.description){
            ToastHelper.show(applicationContext,"已修改成功!")
        }else{
            ToastHelper.show(applicationContext,"资料已提交审核,审核成功后即生效,请耐心等待")
        }
    }

}
