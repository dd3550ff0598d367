/*
 * Common base type that lets module settings be both serialized and passed through Android
 * Parcels.
 */
package com.jallevia.app.x.setting.module;

import android.os.Parcelable;

import java.io.Serializable;

public abstract class ModuleSetting implements Serializable, Parcelable {
}
