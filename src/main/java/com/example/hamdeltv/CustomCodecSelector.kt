package com.example.hamdeltv

import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

@OptIn(UnstableApi::class)
class CustomCodecSelector : MediaCodecSelector {
    override fun getDecoderInfos(mimeType: String, requiresSecure: Boolean, requiresTunnel: Boolean): List<MediaCodecInfo> {
        val decoders = MediaCodecUtil.getDecoderInfos(mimeType, requiresSecure, requiresTunnel).toMutableList()

        // اگر فرمت HEVC بود، ترتیب را عوض کن و دیکودرهایی که اسمشان شامل android یا google است را اولویت بده
        if (mimeType == MimeTypes.VIDEO_H265) {
            if (decoders.size > 1) {
                // sortBy is stable, so each group keeps MediaCodecUtil's order. Name matching
                // ignores case.
                decoders.sortBy { decoderInfo ->
                    // اگر اسمش شامل android یا google باشد اول می‌آید
                    if (decoderInfo.name.contains("android", ignoreCase = true) || decoderInfo.name.contains("google", ignoreCase = true)) 0 else 1
                }
            }
        }
        // Other MIME types come back in the order MediaCodecUtil returned them.
        return decoders
    }
}
