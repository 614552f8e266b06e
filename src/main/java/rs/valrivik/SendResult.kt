package rs.valrivik

/** Ishod jednog slanja. */
data class SendResult(val ok: Boolean, val reason: String = "", val code: String = "", val parts: Int = 1)
