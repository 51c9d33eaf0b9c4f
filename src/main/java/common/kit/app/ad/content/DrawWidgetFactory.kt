/*
 * One shared instance that hands draw-feed parameters to the Pangle content SDK's factory and
 * returns its widget, or null.
 */
package common.kit.app.ad.content

import com.bytedance.sdk.dp.DPSdk
import com.bytedance.sdk.dp.DPWidgetDrawParams
import com.bytedance.sdk.dp.IDPWidget

// Builds the Pangle content SDK's vertical video feed.
class DrawWidgetFactory private constructor() {

    fun createDraw(params: DPWidgetDrawParams): IDPWidget? = DPSdk.factory().createDraw(params)

    companion object {
        private val instance = DrawWidgetFactory()

        fun instance(): DrawWidgetFactory = instance
    }
}
