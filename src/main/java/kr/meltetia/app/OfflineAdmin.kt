/*
 * Builds a demo-only operator screen that lists demo accounts and reports, restricts an account
 * for seven days, and opens one report to inspect its evidence and mark it reviewed. A
 * LaunchedEffect keyed on a revision counter loads both lists. Every successful write, and every
 * retry, bumps that counter, so the lists are refetched rather than patched locally. The open
 * report is stored as an id and looked up again in the latest list, so the detail view picks up
 * the new status after a reload.
 */
package kr.meltetia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Renders nothing unless api.isDemo is true. onChanged fires after each successful write, and
 * onDismiss runs when back is pressed with no report open.
 */
@Composable fun OfflineAdmin(api: Api, onDismiss:()->Unit, onChanged:()->Unit){
    if(!api.isDemo) return
    val scope=rememberCoroutineScope()
    // The tab and the open report id use rememberSaveable and survive configuration changes; the
    // loaded lists below use plain remember and are fetched again.
    var showReports by rememberSaveable { mutableStateOf(false) }
    var selectedReport by rememberSaveable { mutableStateOf<Long?>(null) }
    // revision is the reload trigger: changing it restarts the LaunchedEffect below, which cancels
    // any load still in flight.
    val revisionState = remember { mutableIntStateOf(0) }
    var revision by revisionState
    var accounts by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var reports by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val failureState = remember { mutableStateOf<String?>("") }
    var failure by failureState
    // The previous error is cleared before loading. On failure the old lists are kept, so stale
    // rows stay visible beneath the notice.
    LaunchedEffect(api,revision){loading=true
        failure=""
        socialAttempt{loadAccountsAndReports(api)}.onSuccess{(loadedAccounts,loadedReports)->
            accounts=loadedAccounts
            reports=loadedReports}
            .onFailure{failure=it.localizedMessage ?: "목록을 불러오지 못했어요."}
            // loading is reset after either outcome because this line sits outside the
            // onSuccess/onFailure chain.
            loading=false}
    // Ignores new requests while one is still being saved; reloads the lists on success.
    fun submit(path:String,body:JSONObject=JSONObject()){if(saving)return
        saving=true
        failure=""
        // revision++ reloads the lists and onChanged informs the caller. The finally block clears
        // saving even if the coroutine is cancelled, so buttons cannot stay disabled.
        scope.launch{try{socialAttempt{offlineAdminSubmit(api,path,body)}.onSuccess{revision++
                onChanged()}.onFailure{failure=it.localizedMessage ?:
                "변경을 저장하지 못했어요."}}finally{saving=false}}}
    // Maps each account id to its display label and is rebuilt only when accounts changes. The
    // detail view uses it to name the reporter and target.
    val names=remember(accounts){accounts.associate{it.getLong("id") to accountLabel(it)}}
    // Approve and suspend rows share the screen's saving flag, failure text and reload trigger.
    // The dialog below recomposes apart from this body, so its rows read this same list rather
    // than the state, which could already hold a newer list than accountItem's.
    val shown=accounts
    val accountItem=remember(shown){OfflineAccountItem(shown,scope,api,onChanged,savingState,failureState,revisionState)}
    // If a reload drops the selected id, report becomes null and the tab view shows, even though
    // selectedReport still holds the id.
    val report=reports.firstOrNull{it.getLong("id")==selectedReport}
    // Back first clears an open report id and only then dismisses the screen; the header button
    // repeats the same rule.
    MediaScreen({if(selectedReport!=null)selectedReport=null else onDismiss()},true){
        Column(Modifier.fillMaxSize().background(socialPaper).safeDrawingPadding()){
            Row(Modifier.fillMaxWidth().padding(end=12.dp),verticalAlignment=Alignment.CenterVertically){
                IconButton({if(selectedReport!=null)selectedReport=null else onDismiss()}){Icon(
                    GyeolIcons.Back,if(report==null)"닫기" else "신고 목록으로")}
                Text(if(report==null)"시연 운영자" else "신고 ${report.getLong("id")}번",style=MaterialTheme.typography.titleLarge,fontWeight=FontWeight.Bold)}
            if(loading)LinearProgressIndicator(Modifier.fillMaxWidth())
            // Retrying from the notice only bumps revision, so it reloads the lists even when the
            // failure came from a write.
            failure?.takeIf{it.isNotBlank()}?.let{SocialNotice(it){revision++}}
            // Keying on the report id resets the detail's remembered state, such as the photo
            // toggle and the voice player, when a different report opens.
            if(report!=null){key(report.getLong("id")){OfflineReportDetail(api,report,names,saving){
                submit("/api/demo/reports/${report.getLong("id")}/review")}}}
            else{TabRow(selectedTabIndex=if(showReports)1 else 0){
                Tab(!showReports,{showReports=false},text={Text("시연 계정")})
                Tab(showReports,{showReports=true},text={Text("신고")})}
                // The empty message is held back while loading so it does not appear before the
                // first result arrives.
                if(showReports){if(!loading&&reports.isEmpty())Text("접수된 신고가 없어요.",
                    Modifier.padding(20.dp),color=socialMuted)
                    // Tapping a row stores the id, not the JSON object, so the detail view follows
                    // later reloads.
                    LazyColumn{items(reports,key={it.getLong("id")}){item->
                        Row(Modifier.fillMaxWidth().clickable{selectedReport=item.getLong("id")}.padding(
                            horizontal=20.dp,vertical=14.dp),verticalAlignment=Alignment.CenterVertically){
                            Column(Modifier.weight(1f).padding(end=12.dp)){Text(reportTitle(item),
                                maxLines=1,overflow=TextOverflow.Ellipsis)}
                            // Only the exact status "reviewed" counts as done; any other value,
                            // including a missing one, reads as pending.
                            Text(if(item.optString("status")=="reviewed")"검토 완료" else "검토 전",
                                color=socialMuted)}}}}
                else LazyColumn{items(shown,key={it.getLong("id")}){account->
                    Row(Modifier.fillMaxWidth().padding(horizontal=20.dp,vertical=14.dp),
                        verticalAlignment=Alignment.CenterVertically){
                        Column(Modifier.weight(1f)){Text(accountLabel(account),maxLines=1,overflow=TextOverflow.Ellipsis)
                            Text(if(account.optBoolean("verified"))"직업 인증 완료" else "미인증",
                                color=socialMuted)
                            Text("경고 ${account.optInt("warnings")}회 / 신고 ${account.optInt("blocks")}회",
                                color=socialMuted,style=MaterialTheme.typography.bodySmall)}
                        // isNull is true both for an absent key and for JSON null, so accounts
                        // without an age show the unverified label.
                        val age = if(account.isNull("age")) "미인증" else "${account.optInt("age")}세"
                        Text(age,Modifier.padding(end=10.dp),color=socialMuted)
                        // The query always asks for 7 days and the body carries a fixed reason.
                        // The button is disabled while any save is running.
                        OutlinedButton({submit("/api/demo/accounts/${account.getLong("id")}/restrict?days=7",
                            JSONObject().put("reason","오프라인 운영자가 7일 활동을 제한했어요."))},enabled=!saving){
                                // The label depends only on whether restricted_until is present
                                // and non-null, not on whether that time has already passed.
                                Text(if(account.isNull("restricted_until"))"7일 제한" else "제한 중")}}
                    accountItem(this,shown.indexOf(account))}}}}}}

/**
 * Falls back from nickname to login to an id-based label; a missing key reads as blank through
 * optString, so ifBlank moves on.
 */
internal fun accountLabel(account:JSONObject):String=
    account.optString("nickname").ifBlank{account.optString("login").ifBlank{"시연 계정 ${account.getLong("id")}번"}}

/**
 * Unknown kinds fall through to the conversation label. For example, kind "voice", id 12 and
 * status "reviewed" give the voice label, number 12 and the reviewed label.
 */
private fun reportTitle(report:JSONObject):String=
    "${when(report.optString("kind")){"profile"->"프로필";"text"->"메시지";"image"->"사진";"voice"->"음성";
        else->"대화"}} 신고 ${report.getLong("id")}번 / ${if(report.optString("status")==
            "reviewed")"검토 완료" else "검토 전"}"

/**
 * markReviewed is the parent's submit call for this report, and saving disables it while any write
 * runs.
 */
@Composable private fun OfflineReportDetail(
    api:Api,report:JSONObject,names:Map<Long,String>,saving:Boolean,markReviewed:()->Unit,
){val id=report.getLong("id")
    val kind=report.optString("kind")
    // Evidence is only shown when it points at this report's own evidence endpoint.
    val url=report.optString("evidence_url").takeIf{it=="/api/demo/reports/$id/evidence"}
    var showPhoto by remember{mutableStateOf(false)}
    fun member(field:String):String{
        // optLong yields 0 for a missing field, so an absent participant shows as account 0
        // through the fallback label.
        val userId=report.optLong(field)
        return names[userId] ?: "계정 $userId"}
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement=Arrangement.spacedBy(12.dp)){
        Text(reportTitle(report),style=MaterialTheme.typography.titleMedium)
        Text("신고자 ${member("reporter_id")}   대상 ${
            member("target_id")}",color=socialMuted)
        // The message line appears only when message_id holds a value; room_id is read with
        // optLong and prints 0 if absent.
        if(report.has("message_id")&&!report.isNull("message_id"))Text("대화 ${report.optLong("room_id")
            }번의 메시지 ${report.getLong("message_id")}번",color=socialMuted,
            style=MaterialTheme.typography.bodySmall)
        if(report.optBoolean("blocked"))Text("신고자가 상대를 차단했어요.",color=socialMuted)
        Text("신고 사유",style=MaterialTheme.typography.labelLarge)
        Text(report.optString("reason"))
        // The reported sentence is shown only for text reports, even if reports of other kinds
        // carry a text field.
        if(kind=="text"&&report.has("text")&&!report.isNull("text")){
            Text("신고한 문장",style=MaterialTheme.typography.labelLarge)
            Text(report.getString("text"))}
        // The photo is composed, and so loaded, only after the button sets showPhoto.
        if(url!=null&&kind=="image"){
            if(showPhoto){SocialPhoto(api,url,"신고한 사진 원본",
                Modifier.fillMaxWidth().height(260.dp),ContentScale.Fit)
                TextButton({showPhoto=false}){Text("원본 닫기")}}
            else{OutlinedButton({showPhoto=true}){Text("신고한 사진 원본 보기")}}}
        if(url!=null&&kind=="voice"){EvidencePlayback(api,id,url)}
        // The button hides once the status is reviewed, which happens only after submit succeeds
        // and the list reloads.
        if(report.optString("status")!="reviewed")
            Button(markReviewed,enabled=!saving){Text("검토 완료로 표시")}}}

/**
 * The clip loads on the first tap and is then cached, so later taps only toggle preview playback
 * on it.
 */
@Composable private fun EvidencePlayback(api:Api,id:Long,url:String){
    val scope=rememberCoroutineScope()
    val player=rememberChatVoicePlayer(api,-id,true)
    var preparing by remember{mutableStateOf(false)}
    var error by remember{mutableStateOf("")}
    var clip by remember{mutableStateOf<RecordedVoice?>(null)}
    OutlinedButton(onClick={val loaded=clip
        if(loaded!=null)player.togglePreview(loaded)
        else{preparing=true
            error=""
            // loadEvidenceClip receives setters for clip, error and preparing. preparing is set
            // true before the launch so the button disables at once.
            scope.launch{loadEvidenceClip(api,url,id,player,{clip=it},{error=it},{preparing=it})}}},
        enabled=!preparing&&!player.loading){Text(
        if(preparing||player.loading)"음성 불러오는 중"else if(player.playing)"일시정지"
        else if(player.position>0)"이어 듣기" else "신고한 음성 듣기")}
    clip?.let{Text("${voiceTime(player.position)} / ${voiceTime(it.info.durationMs)
        }",color=socialMuted)}
    // The player's own error takes priority; the load error shows only while the player's error is
    // blank.
    player.error.ifBlank{error}.takeIf{it.isNotBlank()}?.let{
        Text(it,color=MaterialTheme.colorScheme.error)}}
