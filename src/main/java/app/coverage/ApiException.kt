package app.coverage

/** A refused request, with the HTTP-like status a caller shows (400 bad input, 404 unknown, 409 conflict). */
class ApiException(val status: Int, message: String) : RuntimeException(message)
