package com.hiar.sdk.listener;

/*
 * Stand-in for the HiAR AR SDK's (com.hiar.sdk) listener that takes the local copy of a
 * recognised video to play; see HiARAPI.
 */
public interface VideoDecodeListener {
    void OnComplete(String videoName, String localPath);
}
