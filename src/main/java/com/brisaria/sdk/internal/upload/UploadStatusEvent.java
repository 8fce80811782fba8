package com.brisaria.sdk.internal.upload;

/**
 * Progress of an upload, as UploadListener.onProgress would receive it; nothing sends one.
 */
class UploadStatusEvent {
}
