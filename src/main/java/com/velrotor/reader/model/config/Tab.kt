package com.velrotor.reader.model.config

/**
 * Class representing a tab
 */

class Tab(var index: Int, val title: String?, val tags: Array<String>?) {

    var isSelected: Boolean = false
    var isEnabled: Boolean = false
    var count: Int = 0
    var isHidden: Boolean = false
    var isLocked: Boolean = false
    var isVisited: Boolean = false
    var isLoaded: Boolean = false

}
