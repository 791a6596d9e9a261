/*
 * Holds a tab's index, title, tags and display flags; every flag starts false and count starts at
 * 0 until set after construction.
 */
package com.velrotor.reader.model.config

/**
 * Class representing a tab
 */

class Tab(var index: Int, val title: String?, val tags: Array<String>?) {

    var isArchive: Boolean = false
    var isShowSectionsUnderCoverCard: Boolean = false
    var count: Int = 0
    var isTitlePicker: Boolean = false
    var isShowRss: Boolean = false
    var isShowVideo: Boolean = false
    var isRelated: Boolean = false

}
