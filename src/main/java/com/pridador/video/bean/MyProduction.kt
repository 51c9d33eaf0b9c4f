/*
 * Wraps a list of MyProductionList items, empty by default.
 */
package com.pridador.video.bean

class MyProduction(
    val list: ArrayList<MyProductionList> = ArrayList()
)
