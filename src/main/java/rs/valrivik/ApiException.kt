package rs.valrivik

class ApiException(message: String) : Exception(message)
