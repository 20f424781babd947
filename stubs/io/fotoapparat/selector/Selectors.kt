/* Stand-in for Fotoapparat's selectors (see io.fotoapparat.Fotoapparat): each picks one of the values a camera offers. */
package io.fotoapparat.selector

import io.fotoapparat.characteristic.LensPosition
import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.parameter.Resolution

fun back(): (Iterable<LensPosition>) -> LensPosition = { it.firstOrNull { p -> p == LensPosition.Back } ?: it.first() }

fun front(): (Iterable<LensPosition>) -> LensPosition = { it.firstOrNull { p -> p == LensPosition.Front } ?: it.first() }

fun <T> single(value: T): (Iterable<T>) -> T? = { it.firstOrNull { v -> v == value } }

fun <T> firstAvailable(vararg selectors: (Iterable<T>) -> T?): (Iterable<T>) -> T? =
    { values -> selectors.asSequence().mapNotNull { it(values) }.firstOrNull() }

fun off(): (Iterable<Flash>) -> Flash? = single(Flash.Off)

fun autoFocus(): (Iterable<FocusMode>) -> FocusMode? = single(FocusMode.Auto)

fun continuousFocusPicture(): (Iterable<FocusMode>) -> FocusMode? = single(FocusMode.ContinuousFocusPicture)

fun fixed(): (Iterable<FocusMode>) -> FocusMode? = single(FocusMode.Fixed)

fun highestFps(): (Iterable<FpsRange>) -> FpsRange? = { it.maxByOrNull { r -> r.max } }

fun highestResolution(): (Iterable<Resolution>) -> Resolution? = { it.maxByOrNull { r -> r.width * r.height } }

fun wideRatio(selector: (Iterable<Resolution>) -> Resolution?): (Iterable<Resolution>) -> Resolution? =
    { values -> selector(values.filter { it.width * 9 == it.height * 16 || it.height * 9 == it.width * 16 }) }

fun standardRatio(selector: (Iterable<Resolution>) -> Resolution?): (Iterable<Resolution>) -> Resolution? =
    { values -> selector(values.filter { it.width * 3 == it.height * 4 || it.height * 3 == it.width * 4 }) }

fun manualExposure(value: Int): (IntRange) -> Int? = { if (value in it) value else null }
