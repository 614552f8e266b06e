package rs.valrivik

class UnauthorizedException(message: String) : Exception(message)
