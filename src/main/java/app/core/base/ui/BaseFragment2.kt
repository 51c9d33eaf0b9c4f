package app.core.base.ui

// The same lazy first-resume hook as BaseFragment, under the name its subclasses use.
open class BaseFragment2 : BaseFragment() {

    // Called once per created view, on the first resume after it (lazy loading in pagers).
    open fun loadData() {}

    override fun initData() = loadData()
}
