package com.velrotor.reader.exception

import java.io.IOException

/**
 * Exception to handle a failed HTTP response
 */
class HttpException(val statusCode: Int, message: String) : IOException(message)
