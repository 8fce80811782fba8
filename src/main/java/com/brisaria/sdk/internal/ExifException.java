package com.brisaria.sdk.internal;

/**
 * Thrown when something goes wrong with the exifing
 */
class ExifException extends Exception{}
