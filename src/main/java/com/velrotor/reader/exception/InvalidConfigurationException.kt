package com.velrotor.reader.exception

/**
 * Exception to indicate an invalid Reader Configuration
 */
class InvalidConfigurationException(detailMessage: String) : RuntimeException(detailMessage)
