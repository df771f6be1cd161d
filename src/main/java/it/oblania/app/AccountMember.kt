/*
 * Exposes NomadAccount.member as a top-level suspend function returning its JSONObject.
 */
package it.oblania.app

import android.content.Context

import org.json.JSONObject

suspend fun accountMember(context: Context): JSONObject = NomadAccount.member(context)
