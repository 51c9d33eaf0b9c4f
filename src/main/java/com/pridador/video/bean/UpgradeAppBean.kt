package com.pridador.video.bean

class UpgradeAppBean(
    val updateData: UpdateData = UpdateData()
) {
    /** type "force" means the update cannot be skipped. */
    class UpdateData(
        val type: String = "",
        val downlink: String = "",
        val desc: String = "",
        val version: String = ""
    )
}
