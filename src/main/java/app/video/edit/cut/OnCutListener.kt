package app.video.edit.cut

/** Cut callbacks of UGCKitVideoCut; the cut screen needs none of them. */
interface OnCutListener
