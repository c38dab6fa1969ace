/*
 * Requests "vod" recommendations by the title's category and id; any exception but a cancellation
 * becomes an empty list instead of propagating.
 */
package com.app.kclatinopremium.ui

import com.app.kclatinopremium.Media
import com.app.kclatinopremium.VodInfo
import java.util.concurrent.CancellationException

internal class DetailScreensVodRecommend(
  private val vm: AppVM,
  private val v: VodInfo
) : suspend () -> List<Media> {
  override suspend fun invoke(): List<Media> = try {
    vm.api.recommend("vod", v.categoryId, v.id)
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    emptyList()
  }
}
