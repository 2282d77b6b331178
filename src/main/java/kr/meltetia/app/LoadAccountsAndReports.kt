/*
 * Loads the offline demo's accounts and reports for the operator screen.
 */
package kr.meltetia.app

import org.json.JSONObject

internal suspend fun loadAccountsAndReports(api: Api): Pair<List<JSONObject>, List<JSONObject>> =
    api.get("/api/demo/accounts").socialObjects("items") to api.get("/api/demo/reports").socialObjects("items")
