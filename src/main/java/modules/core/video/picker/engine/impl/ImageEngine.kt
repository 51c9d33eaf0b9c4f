package modules.core.video.picker.engine.impl

/** Thumbnail loader handed to MatisseLauncher; the system picker draws its own thumbnails. */
class ImageEngine
