package com.pridador.video.bean

/** Bus event: a comment was posted. */
class VideoComments(val content: String)
