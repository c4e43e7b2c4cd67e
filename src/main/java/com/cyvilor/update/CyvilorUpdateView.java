/*
 * Runs an app update screen as an Android view and drives the download that backs it. The
 * constructor picks a package entry, from a saved options file or a single-choice dialog, then
 * starts a daemon thread that checks the server, fetches the screen images, waits for the space or
 * caution popup and runs the download. The thread reports one result by setting ExitRunnableCode
 * and posting ExitRunnable to MyHandler. A 50 ms timer posts InvalidateRunnable, which redraws the
 * view and drops a stalled connection. onDrawLauncher reads the static progress fields under
 * DownloadSync, which ResetProgress and then RunProgress fill from the download side.
 */
package com.cyvilor.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.cyvilor.ApplicationProperty;
import com.cyvilor.NativeFunction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the view and as the native listener: pauseThread, resumeThread and closeThread steer
 * the download thread through Update's DoSleep and DoBreak flags. Most progress, timeout and
 * dialog state is static, so each new instance resets it in its constructor, and the static
 * helpers always act on the latest instance's DownloadSync, MyHandler and dialogs.
 */
public class CyvilorUpdateView extends View implements NativeFunction.CyvilorViewListener{

	// 가상 좌표 -> 실제 좌표 변환 테이블
	static int UXVIRT, UYVIRT, UXREAL, UYREAL;
	/**
	 * Each entry maps a virtual coordinate to real pixels. The tables are sized VIRT + 1 so the
	 * far edge, for example UX[UXVIRT], is a valid index for the bar and text positions.
	 */
	static int[] UX = new int[UXVIRT + 1]; 
	static int[] UY = new int[UYVIRT + 1];
	static { RotateLandscape(true); }
	/**
	 * Picks real and virtual sizes for the orientation and builds new tables, truncating with
	 * integer division. In landscape the sizes are 800x480 real and 480x320 virtual, so UX[240] =
	 * 240 * 800 / 480 = 400 and UY[160] = 160 * 480 / 320 = 240.
	 */
	public static void RotateLandscape(boolean bLandscape) {
		UXREAL = bLandscape? 800 : 480; UYREAL = bLandscape? 480 : 800;
		UXVIRT = bLandscape? 480 : 320; UYVIRT = bLandscape? 320 : 480;
		UX = new int[UXVIRT + 1]; UY = new int[UYVIRT + 1];

		// Portrait example: 480 real over 320 virtual gives UX[1] = 480 / 320 = 1 and UX[320] =
		// 480.
		for(int x = 0; x < UX.length; x++) UX[x] = x * UXREAL / UXVIRT;
		for(int y = 0; y < UY.length; y++) UY[y] = y * UYREAL / UYVIRT;
    }
	

	/**
	 * Decoded by the download thread. While it is null, onDrawLauncher shows only the waiting
	 * message, not the bars.
	 */
	protected Bitmap BG; // 배경이 되는 업그레이드 알림창
	/**
	 * Loaded only when EnableEventPopup is set. Both images must be non-null for the event screen
	 * to be drawn or to take touches.
	 */
	protected Bitmap EventBG;// 이벤트 배경
	protected Bitmap EventOK; // 이벤트 알림창 OK 버튼
	/**
	 * Gets exactly one UpdateResult call, from ExitRunnable or from a dialog button it shows.
	 */
	protected NativeFunction.CyvilorUpdateResultListener Listener;
	protected CyvilorUpdate Update; // 업그레이드 결과 핸들링
	/**
	 * May be switched on later by onDrawLauncher when the zh_CN locale is on mobile data without
	 * Wi-Fi.
	 */
	protected boolean EnableCautionPopup; // 업데이트 전 사용자에게 안내 팝업 출력 여부
	/**
	 * Cleared by a release on the OK button in onTouchEvent, which moves drawing from the event
	 * screen to the progress screen.
	 */
	protected boolean EnableEventPopup; // 이벤트 상황
	/**
	 * Smoothed bar length in virtual units, eased toward the target each frame. ProgressAniSum
	 * does the same for the total bar.
	 */
	protected float ProgressAni; // 다운로드 프로그레스바 애니메이션
	protected float ProgressAniSum; // 다운로드 프로그레스바 애니메이션(전체용량)
	/**
	 * Incremented once per frame. Its value modulo 10 drives the pulsing bar colour.
	 */
	protected int ColorAni; // 다운로드 프로그레스바 색 변화용 애니메이션 변수
	protected Paint Color; // 색
	/**
	 * Read from the downloaded text file in the event image's own pixel units, then scaled by
	 * canvas size over EventBG size for drawing and hit tests.
	 */
	protected int EventOK_X; // 이벤트 OK 버튼 실제 X 좌표
	protected int EventOK_Y; // 이벤트 OK 버튼 실제 Y 좌표
	/**
	 * Set while a press or move stays inside the button. The button is not drawn while it is set,
	 * which shows that it is pressed.
	 */
	protected boolean IsPushEventOK; // 이벤트 OK 버튼을 누르고 있는가?


	// 최초실행용 패키지 구분 팝업
	protected static String[] PackSubdomain = null; // 패키지 구분 도메인
	/**
	 * Parallel to PackSubdomain: PackChoice indexes both arrays, and a saved entry matches only
	 * when both strings equal the same index.
	 */
	protected static String[] PackService = null; // 서비스 구분 코드
	/**
	 * Set to 0 or a matched index before the download thread starts, so the thread's SetOption
	 * call always gets a valid index. The choice dialog's taps can still change it until Select is
	 * pressed.
	 */
	protected static int PackChoice; // 선택된 구분 리스트 인덱스
	/**
	 * Kept static for the dialog handlers and ErrorRunnable, which need an activity outside the
	 * constructor.
	 */
	protected static Activity PackActivity;
	
	// 백그라운드 다운로드
	protected static Object PackSync;
	/**
	 * Guarded by PackSync. The download thread polls it every 500 ms and does no network work
	 * until it is true.
	 */
	protected static boolean PackChoiceDone;
	
	// 다운로드 프로그레스바용 멤버변수
	protected static int DownloadPos; // 실제용량 제외 포함. 현재 다운로드 작업 진행량
	/**
	 * The Real variants count only tasks that RunProgress marks as real. They feed the total bar,
	 * the MB text, the speed and the notification percent. The plain variants feed the
	 * current-file bar and the completion checks.
	 */
	protected static int DownloadPosReal; // 실제용량 포함. 현재 다운로드 작업 진행량
	protected static int DownloadPosSum; // 실제용량 제외 포함. 전체 리스트에서 현재 OK까지 완료된 작업 진행량
	protected static int DownloadPosSumReal; // 실제용량 포함. 전체 리스트에서 현재 OK까지 완료된 작업 진행량
	protected static int DownloadLen; // 실제용량 제외 포함. 현재 다운로드 작업 전체량
	protected static int DownloadLenReal; // 실제용량 포함. 현재 다운로드 작업 전체량
	protected static int DownloadLenSum; // 실제용량 제외 포함. 전체 리스트의 총 작업량
	protected static int DownloadLenSumReal; // 실제용량 포함. 전체 리스트의 총 작업량
	/**
	 * Starts at 0 and goes up by one on each RunProgress call with IsNewProgress, so the first
	 * task shows as 1.
	 */
	protected static int DownloadNumber; // 현재 다운로드 대상 번호
	protected static int DownloadCount; // 전체 다운로드 파일 개수
	protected static String DownloadName; // 현재 다운로드 중인 파일명
	protected static String DownloadTitle; // 다운로드 타이틀바 제목
	protected static ProgressDialog DownloadErrorDialog;
	protected static String DownloadErrorMessage;
	protected static String DownloadLauncherName; // 런처 버전 표시
	/**
	 * Start time for the speed figure. resumeThread moves it forward by the paused span so pauses
	 * do not lower the speed.
	 */
	protected static long DownloadBegin; // 다운로드 시작 시간
	protected static long DownloadPause; // 다운로드 일시중지 시간
	protected static boolean DownloadVisible; // 다운로드 애니메이션 표시 여부
	/**
	 * Set by the download thread once the screen images load, and cleared at the end of a frame
	 * once DownloadCheckDone is true.
	 */
	protected static boolean DownloadIsPopupShow; // 용량부족시 발생하는 팝업 출력 여부
	/**
	 * Lets onDrawLauncher run the space check and popup only once: a frame copies it, sets it and
	 * writes it back under the lock.
	 */
	protected static boolean DownloadIsPopupWait; // 용량부족시 발생하는 팝업 대기 여부
	/**
	 * The download thread blocks on this before downloading. Either the popup's confirm button
	 * sets it, or the space check sets it at once when no popup is needed.
	 */
	protected static boolean DownloadCheckDone; // DownloadIsPopupShow에 의한 체크 완료 여부
	/**
	 * Set by a frame that sees the whole list done and the zip finished. Success is posted only
	 * after that.
	 */
	protected static boolean DownloadDoneByDraw; // 다운로드 완료 여부
	protected static Object DownloadSync; // 동기화 객체
	protected Thread DownloadThread;
	/**
	 * Watched by InvalidateRunnable: TimeOutBegin of -1 or a null connection means nothing is
	 * being timed.
	 */
	protected static HttpURLConnection TimeOutConnection;
	protected static long TimeOutBegin;
	// 백업 데이터
	protected static int BackupPos, BackupPosSum, BackupPosSumReal;
	protected static int BackupLen, BackupLenReal;
	protected static int BackupLenSum, BackupLenSumReal;
	protected static int BackupNumber, BackupCount;
	protected static String BackupName, BackupTitle;

	protected static Object TimeOutSync; // 동기화 객체
	/**
	 * Created on the thread that runs the constructor. Every runnable posted to it runs there,
	 * which is where the dialogs are built and shown.
	 */
	protected static Handler MyHandler; // 화면 갱신 용
	protected Runnable InvalidateRunnable;
	/**
	 * -9999 means no result posted yet. Every poster checks for -9999 first, so only the first
	 * result is shown, and the Cancel button of the exit question sets it back to -9999.
	 */
	protected volatile int ExitRunnableCode; // 핸들러에 현재 포스트 된 결과 코드
	protected Runnable ExitRunnable;
	protected static Runnable ErrorRunnable;
	/**
	 * Fires every 50 ms from its own thread. It only posts InvalidateRunnable, so the drawing and
	 * timeout work run on the handler's thread.
	 */
	protected Timer DownloadTimer; // 다운로드 애니메이션 업데이트용
	protected TimerTask DownloadAnimation; // 다운로드 애니메이션 업데이트용

	/**
	 * 다운로드 진행 알림 핸들러
	 * 트레이 등록 아이콘 선언
	 */
	public static NotificationManager NotiManager = null;
	/**
	 * Built after the space check passes. RunProgress updates it only while NotiManager is
	 * non-null.
	 */
	public static Notification Noti = null;
	public static PendingIntent PendIntent = null;
	public static Activity ActivityForNoti = null;
	public static int IconIDForNoti = -1;
	public static String AppNameForNoti = "";
	/**
	 * Last number and percent sent. RunProgress skips the notify call when neither has changed,
	 * and setting both to -1 forces the next update.
	 */
	public static int LastNotiNumber = -1, LastNotiPercent = -1;
	/**
	 * Cancels the notification under the same id that RunProgress posts with, then drops the
	 * manager so later RunProgress calls skip it. Once NotiManager is null, a second call does
	 * nothing.
	 */
	public static void closeNotification() {

		if( NotiManager != null ) {
			NotiManager.cancel(7979);
			NotiManager = null;
			Noti = null;
			PendIntent = null;
		}

	}

	/*
	 * 백버튼 입력을 가로채어, 종료 처리가 가능한 상태라면 종료 확인 팝업을 띄운다.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is always consumed with true, so the activity does not handle it. The exit question
		// is offered only on the event screen or after the space check. At other times the key is
		// swallowed.
		NativeFunction.AddLog("CyvilorUpdateView.onKeyDown() keyCode=" + keyCode);
		
		boolean rtv = false;
		if( keyCode == KeyEvent.KEYCODE_BACK ) {

			if(EnableEventPopup || DownloadCheckDone) {

				// After the first press the code stays -2 until the dialog's Cancel, so repeated
				// presses do not stack dialogs or replace another posted result.
				if( ExitRunnableCode == -9999 ) {
					ExitRunnableCode = -2;
					MyHandler.post(ExitRunnable);
				}

			}

			rtv = true;
		} else {
			rtv = super. onKeyDown(keyCode, event);
		}
		
		return rtv;

	}

	/**
	 * 생성자
	 * @param activity 액티비티
	 * @param listener 업데이트 종료 후 호출될 리스너
	 * @param domain 업데이트 도메인
	 * @param apkfolder APK 폴더
	 * @param resfolder 리소스 폴더
	 * @param availableSize App 디렉토리에 사용할 수 있는 용량
	 * @param cyvilorCode 주력 단말 코드
	 * @param bCautionPopup 팝업 표시 여부
	 * @param bEventPopup 이벤트 팝업 표시 여부
	 */
	public CyvilorUpdateView(Activity activity, NativeFunction.CyvilorUpdateResultListener listener, 
			String domain, String[] subdomain, String[] subdomaincomment, String[] service,
			String apkfolder, String resfolder, long availableSize, String cyvilorCode, boolean bLandscape, boolean bCautionPopup, boolean bEventPopup) {

		// Runs on the handler's thread, because MyHandler binds there. It also shows the package
		// dialog there, before starting the thread and the timer.
		super(activity);

		// Must run before LauncherBitmap is created at the end, because that bitmap is sized from
		// UXREAL and UYREAL.
		RotateLandscape(bLandscape);

		// 업데이트 표시를 위한 생성자 인자 설정
		this.Listener = listener;
		this.Update = new CyvilorUpdate(activity, domain, apkfolder, resfolder, availableSize, cyvilorCode);
		this.EnableCautionPopup = bCautionPopup;
		// The event popup is offered only when Update reports a first write to storage. Otherwise
		// it is off whatever the caller passed.
		this.EnableEventPopup = this.Update.IsFirstWriteSD()? bEventPopup : false; // 초기 1회만 출력되도록
		this.ProgressAni = 0; // 다운로드 프로그레스바 애니메이션
		this.ProgressAniSum = 0; // 다운로드 프로그레스바 애니메이션(전체용량)
		this.ColorAni = 0; // 다운로드 프로그레스바 색 변화용 애니메이션 변수
		this.Color = new Paint(); // 색
		this.Color.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		this.Color.setAntiAlias(true); // 텍스트 렌더링 품질 향상
		this.EventOK_X = 0;
		this.EventOK_Y = 0;
		this.IsPushEventOK = false; // 이벤트 OK 버튼을 누르고 있는가?

		// 멤버 변수 초기화
		CyvilorUpdateView.DownloadPos = 0;
		CyvilorUpdateView.DownloadPosReal = 0;
		CyvilorUpdateView.DownloadPosSum = 0;
		CyvilorUpdateView.DownloadPosSumReal = 0;
		CyvilorUpdateView.DownloadLen = 0;
		CyvilorUpdateView.DownloadLenReal = 0;
		CyvilorUpdateView.DownloadLenSum = 0;
		CyvilorUpdateView.DownloadLenSumReal = 0;
		CyvilorUpdateView.DownloadNumber = 0;
		CyvilorUpdateView.DownloadCount = 0;
		CyvilorUpdateView.DownloadName = "";
		CyvilorUpdateView.DownloadTitle = "";
		// One shared error dialog that ErrorRunnable shows or hides. It is not cancelable, so back
		// cannot dismiss it while an error is displayed.
		CyvilorUpdateView.DownloadErrorDialog = new ProgressDialog(activity);
		CyvilorUpdateView.DownloadErrorDialog.setCancelable(false);
		CyvilorUpdateView.DownloadErrorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		CyvilorUpdateView.DownloadErrorDialog.setMessage("");
		CyvilorUpdateView.DownloadErrorMessage = "";
		CyvilorUpdateView.DownloadLauncherName = "";
		CyvilorUpdateView.DownloadBegin = 0;
		CyvilorUpdateView.DownloadPause = 0;
		CyvilorUpdateView.DownloadVisible = false;
		CyvilorUpdateView.DownloadIsPopupShow = false;
		CyvilorUpdateView.DownloadIsPopupWait = false;
		CyvilorUpdateView.DownloadCheckDone = false;
		CyvilorUpdateView.DownloadDoneByDraw = false;
		// A new lock per instance. The static progress methods lock whichever object is current,
		// so they must not run before a view has been constructed.
		CyvilorUpdateView.DownloadSync = new Object();
		// Stages run in order: wait for the package choice, check the server, certify and decode
		// the screen images, create the A stage, wait for the space check, create the B stage,
		// download, then wait for drawing to finish. Each failure posts one exit code and ends the
		// thread.
		this.DownloadThread = new Thread(new Runnable() {
			@Override
			public void run() {
			
				NativeFunction.AddLog("CyvilorUpdateView() DownloadThread Begin");
				
				// ###########################################################
				// 패키지 구분 선택 대기
				boolean ProcessPackChoiceDone;
				// Polled under PackSync, because the Select button sets the flag from the handler
				// thread.
				synchronized( PackSync ) { ProcessPackChoiceDone = PackChoiceDone; }	
				while( !ProcessPackChoiceDone ) {
					try{ Thread.sleep(500); }catch( Exception e ) {}
					synchronized( PackSync ) { ProcessPackChoiceDone = PackChoiceDone; }
				}
				Update.SetOption(PackSubdomain[PackChoice], PackService[PackChoice]);
	
				// ###########################################################
				// 업데이트 가능 여부 판단을 위한 체크
				if( Update.CheckDownload() ) {
				
					// The error dialog is shown here, but the exit posting is left to the
					// IsLastError check after the image stages.
					if( Update.IsLastError() ) { // 통신 또는 업데이트 가능 여부 서버 오류
						ErrorProgress(Messages.getString("CyvilorUpdateView.FailUpdate"));
					} else {

						// ###########################################################
						// Resource Certification : 업데이트 화면 디자인
						String ResNameBG = Update.CertifyResFile(Update.GetSubjectName(), "r00000000n." + ApplicationProperty.UpdateSystem_UpdateBoardImageFile, -1, -1, false, true);
						if( Update.IsLastError() ) {
							ErrorProgress(Messages.getString("CyvilorUpdateView.FailGUI")); // 업데이트 화면 디자인 다운로드 실패
						} else {
							
							// 업데이트 화면 디자인
							BG = BitmapFactory.decodeFile(ResNameBG);
							
							// With no event screen, the space popup is requested as soon as the
							// background loads.
							if( !EnableEventPopup) {
								DownloadIsPopupShow = true;
							} else {
							
								// ###########################################################
								// Resource Certification : 이벤트 화면 디자인
								String ResNameEventBG = Update.CertifyResFile(Update.GetSubjectName(), "r00000000n." + ApplicationProperty.UpdateSystem_UpdateBoardEventImageFile, -1, -1, false, true);
								if( Update.IsLastError() ) {
									ErrorProgress(Messages.getString("CyvilorUpdateView.FailGUI")); // 업데이트 화면 디자인 다운로드 실패
								} else {
									
									// 이벤트 화면 디자인
									EventBG = BitmapFactory.decodeFile(ResNameEventBG);
									
									// ###########################################################
									// Resource Certification : 이벤트 OK 버튼
									String ResNameEventOK = Update.CertifyResFile(Update.GetSubjectName(), "r00000000n." + ApplicationProperty.UpdateSystem_UpdateBoardEventOkImageFile, -1, -1, false, true);
									if( Update.IsLastError() ) {
										ErrorProgress(Messages.getString("CyvilorUpdateView.FailGUI")); // 업데이트 화면 디자인 다운로드 실패
									} else {
										
										// 이벤트 OK 버튼
										EventOK = BitmapFactory.decodeFile(ResNameEventOK);
										
										// ###########################################################
										// Resource Certification : 팝업 OK 버튼 좌표 텍스트 파일
										String ResNameEventOK_TXT = Update.CertifyResFile(Update.GetSubjectName(), "r00000000n." + ApplicationProperty.UpdateSystem_UpdateBoardEventOkTextFile, -1, -1, false, true);
										if( Update.IsLastError() ) {
											ErrorProgress(Messages.getString("CyvilorUpdateView.FailGUI")); // 업데이트 화면 디자인 다운로드 실패
										} else {
											
											// 팝업 OK 버튼 좌표 텍스트 파일
											File EventOK_TXT = new File(ResNameEventOK_TXT);
											if( !EventOK_TXT.exists() ) {
												ErrorProgress(Messages.getString("CyvilorUpdateView.FailGUI")); // 업데이트 화면 디자인 다운로드 실패
											} else {
											
												// The file holds the button X on the first line and
												// Y on the second, as decimal integers. A missing
												// line or a bad number throws, and the catch shows
												// FailGUI.
												try( FileInputStream input = new FileInputStream(EventOK_TXT) ) {
													BufferedReader reader = new BufferedReader(new InputStreamReader(input));
													EventOK_X = Integer.valueOf(reader.readLine());
													EventOK_Y = Integer.valueOf(reader.readLine());
												
													DownloadIsPopupShow = true; // 용량체크 팝업
												} catch(Exception e) {

													// 업데이트 화면 디자인 다운로드 실패
													ErrorProgress(Messages.getString("CyvilorUpdateView.FailGUI"));
												}

											}
										}
									}
								}

							}
							
						}
					}
						
					// Set even after an error, so the frame leaves the waiting message once BG
					// exists.
					DownloadVisible = true; // 다운로드 애니메이션 표시 여부

					// Still reflects whichever stage failed above, so any of those failures ends
					// here with exit code -1.
					if( Update.IsLastError() ) {
						
						if( ExitRunnableCode == -9999 ) {
							ExitRunnableCode = -1;
							MyHandler.post(ExitRunnable);
						}

						NativeFunction.AddLog("CyvilorUpdateView() DownloadThread Ended(1)");
						
					} else {

						// ===========================================================
						// A-version Pre-Proccess
						boolean IsVaildCreateDownloadA = Update.CreateDownloadA();
						if( Update.IsLastError() ) { // A버전 다운로드 실패 or 디렉토리 생성 실패
							if( ExitRunnableCode == -9999 ) {
								ExitRunnableCode = -1;
								MyHandler.post(ExitRunnable);
							}

							NativeFunction.AddLog("CyvilorUpdateView() DownloadThread Ended(3)");

							return;
						}

						NativeFunction.AddLog("CyvilorUpdateView() Waiting DownloadCheckDone...Begin");
						// This blocks until the space or caution popup in onDrawLauncher sets
						// DownloadCheckDone. That happens either from its Confirm button or at
						// once when no caution popup is needed. When the popup ends the update
						// instead (closeThread raises DoBreak), the thread ends without downloading.
						boolean ProcessCheckDone;
						synchronized( DownloadSync ) { ProcessCheckDone = DownloadCheckDone; }
						while( !ProcessCheckDone && !Update.DoBreak ) {
							try{ Thread.sleep(500); }catch( Exception e ) {}
							synchronized( DownloadSync ) { ProcessCheckDone = DownloadCheckDone; }
						}
						NativeFunction.AddLog("CyvilorUpdateView() Waiting DownloadCheckDone...End");
						if( Update.DoBreak ) {
							NativeFunction.AddLog("CyvilorUpdateView() DownloadThread Ended(5)");
							return;
						}

						// The B stage runs only when CreateDownloadA returned true. Otherwise the
						// thread goes straight to RunDownload.
						if( IsVaildCreateDownloadA ) {
							Update.CreateDownloadB();
							if( Update.IsLastError() ) {
								if( ExitRunnableCode == -9999 ) {
									ExitRunnableCode = -1;
									MyHandler.post(ExitRunnable);
								}

								NativeFunction.AddLog("CyvilorUpdateView() DownloadThread Ended(4)");
					
								return;
							}
						}

						// ===========================================================
						// B-Version Download
						synchronized( DownloadSync ) { DownloadBegin = System.currentTimeMillis(); }
						Update.RunDownload();
						if( Update.IsLastError() ) { // Download or Unzip and Move Error
				
							if( ExitRunnableCode == -9999 ) {
								// A server code of -9999 means none was sent, so the generic
								// connection error -1 is used. Any other value picks its own
								// dialog in ExitRunnable, such as -5 to -8.
								ExitRunnableCode = (Update.LastSendedExitCode() == -9999)? -1 : Update.LastSendedExitCode();
								MyHandler.post(ExitRunnable);
							}

						} else { // Success Update
				
							boolean ProcessDoneByDraw;
							// After closeThread sets DoBreak, no success result is posted.
							if( !Update.DoBreak ) {
								ProcessDoneByDraw = false;
								// Success is reported only after onDrawLauncher has seen the full
								// list complete and the zip done. This lets the bars be drawn full
								// before UpdateResult(1) runs. While the exit question is open, it
								// waits for its answer: Cancel lets success be posted here.
								while( !ProcessDoneByDraw || (ExitRunnableCode == -2 && !Update.DoBreak) ) {
									NativeFunction.AddLog("CyvilorUpdateView() Waiting DownloadDoneByDraw...");
									try{ Thread.sleep(500); }catch( Exception e ) {}
									synchronized( DownloadSync ) { ProcessDoneByDraw = DownloadDoneByDraw; }
								}

								// Code 1 makes ExitRunnable call UpdateResult(1) with the install
								// and permission values.
								if( ExitRunnableCode == -9999 ) {
									ExitRunnableCode = 1;
									MyHandler.post(ExitRunnable);
								}
							}

						}

						// Clears both flags so that any later use of the same Update object does
						// not start paused or broken.
						Update.DoSleep = false;
						Update.DoBreak = false;
						NativeFunction.AddLog("CyvilorUpdateView() DownloadThread Ended");

					}

				} else {
					
					if( ExitRunnableCode == -9999 ) {
						// Without a server code, 0 is posted, and ExitRunnable passes it straight
						// to UpdateResult(0, ...) with no dialog.
						ExitRunnableCode = (Update.LastSendedExitCode() == -9999)? 0 : Update.LastSendedExitCode();
						MyHandler.post(ExitRunnable);
					}
					
					NativeFunction.AddLog("CyvilorUpdateView() DownloadThread Ended(2)");
					
					return;
				}

			} // main
		}); // Thread DownloadThread
		// Timeout state starts empty. Only ResetTimeOut begins watching a connection.
		CyvilorUpdateView.TimeOutSync = new Object();
		CyvilorUpdateView.TimeOutConnection = null;
		CyvilorUpdateView.TimeOutBegin = -1;
		CyvilorUpdateView.MyHandler = new Handler();
		// Runs every 50 ms on the handler thread. After the redraw request, it drops a connection
		// whose window has passed: after ResetTimeOut at t = 0, the tick at about 10050 ms sees
		// more than 10000 ms and disconnects. Each ResetTimeOut call restarts the window.
		this.InvalidateRunnable = new Runnable() {
			public void run() {
				postInvalidate(); // 쓰레드에서 화면을 갱신하기 위한 호출 -> onDraw가 호출된다
				synchronized( CyvilorUpdateView.TimeOutSync ) {
					if( CyvilorUpdateView.TimeOutConnection != null && CyvilorUpdateView.TimeOutBegin != -1 && 10000L < System.currentTimeMillis() - CyvilorUpdateView.TimeOutBegin ) {
						NativeFunction.AddLog("##### Recv TimeOut(10000) #####");
						CyvilorUpdateView.TimeOutConnection.disconnect();
						CyvilorUpdateView.TimeOutConnection = null;
						CyvilorUpdateView.TimeOutBegin = -1;
					}
				}
			}
		};
		// Starts as no result, which allows the first poster through.
		ExitRunnableCode = -9999;
		// Runs on the handler thread. It first hides the error dialog, then acts on the code.
		// Codes 1 and 0 report at once. Each negative code shows a dialog that cannot be
		// cancelled, and its button reports the result, often after closeThread and
		// closeNotification.
		this.ExitRunnable = new Runnable() {
			public void run() {
				NativeFunction.AddLog("##### ExitRunnable #####");
				
				CyvilorUpdateView.DownloadErrorDialog.setMessage("");
				if( DownloadErrorDialog.isShowing() ) DownloadErrorDialog.dismiss();
								
				if( ExitRunnableCode == 1 ) {
					NativeFunction.AddLog("CyvilorUpdateView() Call UpdateResult(1)");
					Listener.UpdateResult(1, Update.CertifyApkInstall(), Update.GetCyvilorPermission());
				} else if( ExitRunnableCode == 0 ) {
					NativeFunction.AddLog("CyvilorUpdateView() Call UpdateResult(0)");
					Listener.UpdateResult(0, Update.CertifyApkInstall(), Update.GetCyvilorPermission());
				} else if( ExitRunnableCode == -1 ) {
					AlertDialog.Builder Alert = new AlertDialog.Builder(Update.MyActivity);
					Alert.setCancelable(false);
					Alert.setTitle(Messages.getString("CyvilorUpdateView.ConnectError"));
					Alert.setMessage(Messages.getString("CyvilorUpdateView.FailConnect"));
					Alert.setPositiveButton(Messages.getString("CyvilorUpdateView.Confirm"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							NativeFunction.AddLog("CyvilorUpdateView() Call UpdateResult(-1)");
							closeNotification();
							Listener.UpdateResult(-1, "", "");
						}
					});
					Alert.show();
				} else if( ExitRunnableCode == -2 ) {
					AlertDialog.Builder Alert = new AlertDialog.Builder(Update.MyActivity);
					Alert.setCancelable(false);
					Alert.setTitle(Messages.getString("CyvilorUpdateView.Exit"));
					// On the event screen no download has begun, so a plain quit question is shown
					// instead of the download warning.
					if( EnableEventPopup) {
						Alert.setMessage("종료하시겠습니까?");
					} else {
						Alert.setMessage(Messages.getString("CyvilorUpdateView.ExitWhileDownloading"));
					}
					Alert.setPositiveButton(Messages.getString("CyvilorUpdateView.Confirm"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Only when quitting from the event screen is Update's first-write
							// state touched before the thread is closed.
							if( EnableEventPopup) {
								Update.DoEnableFirstWriteSD();
							}
							dialog.dismiss();
							closeThread();
							NativeFunction.AddLog("CyvilorUpdateView() Call UpdateResult(-2)");
							closeNotification();
							Listener.UpdateResult(-2, "", "");
						}
					});
					Alert.setNegativeButton(Messages.getString("CyvilorUpdateView.Cancel"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							resumeThread();
							// Clearing the code lets back open the question again and lets the
							// thread post its own result.
							ExitRunnableCode = -9999;
						}
					});
					// Pausing before the dialog appears stops the download while the question is
					// open, and records the pause start for resumeThread.
					pauseThread();
					Alert.show();
				} else if( ExitRunnableCode == -3 ) {
					AlertDialog.Builder Alert = new AlertDialog.Builder(Update.MyActivity);
					Alert.setCancelable(false);
					Alert.setTitle(Messages.getString("CyvilorUpdateView.LatestUpdate"));
					Alert.setMessage(Messages.getString("CyvilorUpdateView.ServiceDenied"));
					Alert.setPositiveButton(Messages.getString("CyvilorUpdateView.Confirm"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							// Opens the URI the server sent with its exit code before reporting
							// -3.
							NativeFunction.RunUri(Update.LastSendedExitParam());
							NativeFunction.AddLog("CyvilorUpdateView() Call UpdateResult(-3)");
							closeNotification();
							Listener.UpdateResult(-3, "", "");
					}
					});
					Alert.setNegativeButton(Messages.getString("CyvilorUpdateView.Cancel"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							NativeFunction.AddLog("CyvilorUpdateView() Call UpdateResult(-3)");
							closeNotification();
							Listener.UpdateResult(-3, "", "");
						}
					});
					Alert.show();
				} else if( ExitRunnableCode == -4 ) {
					AlertDialog.Builder Alert = new AlertDialog.Builder(Update.MyActivity);
					Alert.setCancelable(false);
					Alert.setTitle(Messages.getString("CyvilorUpdateView.ApplicationVersionError"));
					Alert.setMessage(Messages.getString("CyvilorUpdateView.AlreadyInstalled"));
					Alert.setPositiveButton(Messages.getString("CyvilorUpdateView.Confirm"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							closeNotification();
							// Confirm uninstalls the app and does not call the listener. Only
							// Cancel reports -4.
							NativeFunction.UninstallMyself();
						}
					});
					Alert.setNegativeButton(Messages.getString("CyvilorUpdateView.Cancel"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							NativeFunction.AddLog("CyvilorUpdateView() Call UpdateResult(-4)");
							closeNotification();
							Listener.UpdateResult(-4, "", "");
						}
					});
					Alert.show();
				} else if( ExitRunnableCode == -5 ) {
					// 설치 공간 부족
					AlertDialog.Builder Alert = new AlertDialog.Builder(Update.MyActivity);
					Alert.setCancelable(false);
					Alert.setTitle(Messages.getString("CyvilorUpdateView.ExitIntall"));
					// The shortfall is rounded up to whole MB. For example, a need of 10,500,000
					// bytes with 8,000,000 free gives (2,500,000 + 1,048,575) / 1,048,576 = 3 MB.
					Alert.setMessage(Messages.getString("CyvilorUpdateView.NotEnoughSpace") + 
							((Update.GetResSize() - Update.GetAvailableSize() + _1MB-1) / _1MB) + 
							Messages.getString("CyvilorUpdateView.Space"));
					Alert.setPositiveButton(Messages.getString("CyvilorUpdateView.Confirm"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							closeThread();
							NativeFunction.AddLog("CyvilorUpdateView() Call UpdateResult(-5)");
							closeNotification();
							Listener.UpdateResult(-5, "", "");
						}
					});
					Alert.show();
				} else if( ExitRunnableCode == -6 ) {
					AlertDialog.Builder Alert = new AlertDialog.Builder(Update.MyActivity);
					Alert.setCancelable(false);
					Alert.setTitle(Messages.getString("CyvilorUpdateView.ExitIntall"));
					Alert.setMessage(Messages.getString("CyvilorUpdateView.AversionFailure"));
					Alert.setPositiveButton(Messages.getString("CyvilorUpdateView.Confirm"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							closeThread();
							NativeFunction.AddLog("CyvilorUpdateView() Call UpdateResult(-6)");
							closeNotification();
							Listener.UpdateResult(-6, "", "");
						}
					});
					Alert.show();
				} else if( ExitRunnableCode == -7 ) {
					AlertDialog.Builder Alert = new AlertDialog.Builder(Update.MyActivity);
					Alert.setCancelable(false);
					Alert.setTitle(Messages.getString("CyvilorUpdateView.ExitIntall"));
					// The server's exit parameter is shown between the two message parts.
					Alert.setMessage(Messages.getString("CyvilorUpdateView.UnknownFailure1") + Update.LastSendedExitParam() + Messages.getString("CyvilorUpdateView.UnknownFailure2"));
					Alert.setPositiveButton(Messages.getString("CyvilorUpdateView.Confirm"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							closeThread();
							NativeFunction.AddLog("CyvilorUpdateView() Call UpdateResult(-7)");
							closeNotification();
							Listener.UpdateResult(-7, "", "");
						}
					});
					Alert.show();
				} else if( ExitRunnableCode == -8 ) {
					AlertDialog.Builder Alert = new AlertDialog.Builder(Update.MyActivity);
					Alert.setCancelable(false);
					Alert.setTitle(Messages.getString("CyvilorUpdateView.ExitIntall"));
					// A parameter starting with XBL selects the BlackList message, and any other
					// value selects NoPublicAPK.
					Alert.setMessage(Update.LastSendedExitParam().substring(0,3).compareTo("XBL") == 0? Messages.getString("CyvilorUpdateView.BlackList") : Messages.getString("CyvilorUpdateView.NoPublicAPK"));
					Alert.setPositiveButton(Messages.getString("CyvilorUpdateView.Confirm"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							closeThread();
							NativeFunction.AddLog("CyvilorUpdateView() Call UpdateResult(-8)");
							closeNotification();
							Listener.UpdateResult(-8, "", "");
						}
					});
					Alert.show();
				}

			}
		};
		// Shows the shared dialog with the current message, or hides it when the message is empty.
		// It does nothing once a result has been posted or the activity is finishing.
		CyvilorUpdateView.ErrorRunnable = new Runnable() {
			public void run() {
				if( ExitRunnableCode == -9999 ) {
					if( !PackActivity.isFinishing() ) {
						CyvilorUpdateView.DownloadErrorDialog.setMessage(CyvilorUpdateView.DownloadErrorMessage);
						if( 0 < CyvilorUpdateView.DownloadErrorMessage.length() ) {
							if( !CyvilorUpdateView.DownloadErrorDialog.isShowing() ) CyvilorUpdateView.DownloadErrorDialog.show();
						} else {
							if( CyvilorUpdateView.DownloadErrorDialog.isShowing() ) CyvilorUpdateView.DownloadErrorDialog.dismiss();
						}
					}
				}
			}
		};
		this.DownloadTimer = new Timer(); // 다운로드 애니메이션 업데이트용
		// Runs on the timer thread, so it only hands the redraw to MyHandler.
		this.DownloadAnimation = new TimerTask() {
			@Override
			public void run() {
				MyHandler.post(InvalidateRunnable);
			}
		}; // 다운로드 애니메이션 업데이트용
		
		// 최초실행용 패키지 구분 팝업
		PackSync = new Object();
		// Defaults to done, so the thread waits only when the choice dialog below is shown.
		PackChoiceDone = true;
		PackChoice = -1; // 선택된 구분 리스트 인덱스
		PackSubdomain = subdomain; // 패키지 구분 도메인
		PackService = service; // 패키지 구분 서비스 코드
		PackActivity = activity;
		// With fewer than two entries, the first is used without asking or reading the file.
		if( PackSubdomain.length < 2 ) {
			PackChoice = 0;
		} else {
			// The file holds a length byte and that many subdomain bytes, then a length byte and
			// the service bytes. For example, subdomain ab with service x is stored as 2, a, b, 1,
			// x. The Select handler writes it in the same layout.
			File subfile = new File(activity.getApplicationInfo().dataDir + "/" + "cyvilor_options.inf");
			if( subfile.exists() ) {
				try( FileInputStream input = new FileInputStream(subfile) ) {
					
					int TempSizeLen = 1;
					byte[] TempSize = new byte[TempSizeLen];
					input.read(TempSize, 0, TempSizeLen);
					
					int SelectedSubdomainLen = TempSize[0];
					byte[] SelectedSubdomainBytes = new byte[SelectedSubdomainLen];
					input.read(SelectedSubdomainBytes, 0, SelectedSubdomainBytes.length);
					
					input.read(TempSize, 0, TempSizeLen);
					
					byte[] SelectedServiceBytes = new byte[TempSize[0]];
					input.read(SelectedServiceBytes, 0, SelectedServiceBytes.length);
					
					String SelectedSubdomain = new String(SelectedSubdomainBytes);
					String SelectedService = new String(SelectedServiceBytes);
					NativeFunction.AddLog("cyvilor_options.inf:SelectedSubdomain===>" + SelectedSubdomain);
					NativeFunction.AddLog("cyvilor_options.inf:SelectedService===>" + SelectedService);
										
					// Stops at the first index where both the subdomain and the service match. If
					// none matches, PackChoice stays -1 and the dialog is shown.
					for( int i=0; PackChoice == -1 && i<PackSubdomain.length; i++ ) {
						if( SelectedSubdomain.compareTo(PackSubdomain[i]) == 0 && SelectedService.compareTo(PackService[i]) == 0 ) {
							PackChoice = i;
						}
					}
				} catch(Exception e ) {
					NativeFunction.AddLog("CyvilorUpdate.CyvilorUpdateView() Read cyvilor_subdomain.inf=" + e.getMessage());
				}
			}
			if( PackChoice == -1 ) {
				PackChoice = 0; // 선택된 구분 리스트 인덱스
				// From here the download thread waits until Select sets PackChoiceDone under
				// PackSync.
				PackChoiceDone = false;
				AlertDialog.Builder Alert = new AlertDialog.Builder(activity);
				Alert.setCancelable(false);
				Alert.setTitle(Messages.getString("CyvilorUpdateView.SelectPackage"));
				// Each tap only updates PackChoice. The choice takes effect when Select is
				// pressed.
				Alert.setSingleChoiceItems(subdomaincomment, PackChoice, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						PackChoice = whichButton;
					}
				});
		        Alert.setPositiveButton(Messages.getString("CyvilorUpdateView.Select"), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();

							File subfile = new File(PackActivity.getApplicationInfo().dataDir + "/" + "cyvilor_options.inf");
							try {
								FileOutputStream output = new FileOutputStream(subfile);

								byte[] TempSize = new byte[1];
								byte[] PackSubdomainBytes = PackSubdomain[PackChoice].getBytes();
								TempSize[0] = (byte)PackSubdomainBytes.length;
								output.write(TempSize, 0, 1);
								output.write(PackSubdomainBytes, 0, PackSubdomainBytes.length);
								
								byte[] PackServiceBytes = PackService[PackChoice].getBytes();
								TempSize[0] = (byte)PackServiceBytes.length;
								output.write(TempSize, 0, 1);
								output.write(PackServiceBytes, 0, PackServiceBytes.length);
								
								output.close();
							} catch( Exception e ) {
								NativeFunction.AddLog("CyvilorUpdate.CyvilorUpdateView() Write cyvilor_subdomain.inf=" + e.getMessage());
							}
							// Set even when writing the file fails, so the thread goes on with the
							// choice. The dialog is then shown again on a later launch.
							synchronized( PackSync ) { PackChoiceDone = true; }
						}
					});
				Alert.show();

			}
		}
		
		// As a daemon, the thread does not keep the process alive when the app exits.
		this.DownloadThread.setDaemon(true); // 데몬 쓰레드로 실행
		this.DownloadThread.setPriority(Thread.MAX_PRIORITY);	
		this.DownloadThread.start();
		// First tick at once, then every 50 ms until closeThread cancels the timer.
		this.DownloadTimer.schedule(DownloadAnimation, 0, 50); // 다운로드 애니메이션 업데이트용
		
		// The off-screen frame is the real resolution chosen by RotateLandscape above, and onDraw
		// scales it to the view. Because of this, PosX and PosY in onDrawLauncher are always 0.
		LauncherBitmap = Bitmap.createBitmap(UXREAL, UYREAL, Bitmap.Config.ARGB_8888);
		LauncherCanvas = new Canvas(LauncherBitmap);
		
	}
	
	Bitmap LauncherBitmap = null;
	Canvas LauncherCanvas = null;
	/**
	 * Used for the KB, MB and Kbps figures drawn on screen.
	 */
	final int _1KB = 1024;
	final int _1MB = _1KB * _1KB;
    
    /**
     * Each frame clears the off-screen bitmap to opaque black, draws into it, then stretches it to
     * the whole view with bitmap filtering. Screen size therefore does not affect the layout.
     */
    @Override
    protected void onDraw(Canvas canvas) {

		LauncherCanvas.drawARGB(255, 0, 0, 0);
    	onDrawLauncher(LauncherCanvas);
    	canvas.drawBitmap(LauncherBitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));


	}

    /**
     * Copies the shared progress into locals under DownloadSync and draws without holding the
     * lock. At the end it writes back the popup flags and the done flag. The first branch draws
     * the waiting message, the second the event image and button, and the third the bars, text and
     * space popup.
     */
    protected void onDrawLauncher(Canvas canvas) {

		// 렌더링을 위한 변수 설정
		boolean IsRunUnzip = Update.IsRunUnzip();

		boolean IsComplete, IsCompleteSum, IsDeleteProcess, IsDeleteProcessDone, IsPopupShow, IsPopupWait;
		int Progress, ProgressTotalPosReal, ProgressSum, ProgressNumber, ProgressCount;
		String ProgressName, ProgressTitle, ProcessLauncherName;
		boolean ProgressVisible;
		int ProgressSpeed;
		synchronized( DownloadSync ) {
			// IsCompleteSum holds when finished lengths plus the current position equal the list
			// total. The delete mode holds when the total is 0 but tasks exist and the current
			// length is 0, and Pos == 1 marks a delete as done.
			IsComplete = (DownloadPos == DownloadLen)? true : false;
			IsCompleteSum = (DownloadPosSum + DownloadPos == DownloadLenSum)? true : false;
			IsDeleteProcess = (DownloadLenSum == 0 && DownloadCount > 0 && DownloadLen == 0)? true : false;
			IsDeleteProcessDone = (IsDeleteProcess && DownloadPos == 1)? true : false;
			IsPopupShow = DownloadIsPopupShow;
			IsPopupWait = DownloadIsPopupWait;
			// The bar spans UXVIRT - 86 virtual units, which is 394 in landscape. For example, 50
			// of 100 bytes gives 197. Starting at x 43, a full bar ends at 437, the inner right
			// edge. Pos must not exceed Len, or the UX index of the bar's fill can go past the array.
			Progress = (DownloadLen == 0)? 0 : (int)((UXVIRT - 40 - 40 - 6) * (double)DownloadPos / (double)DownloadLen);
			ProgressTotalPosReal = DownloadPosSumReal + DownloadPosReal;
			// The total shown is clamped to the list size. Once the list is complete it shows the
			// full size.
			if( IsCompleteSum || DownloadLenSumReal < ProgressTotalPosReal ) ProgressTotalPosReal = DownloadLenSumReal;
			if( IsRunUnzip ) {
				// During unzip, the total bar follows the unzip percent instead. For example, 25%
				// in landscape gives 394 * 0.25 = 98.
				ProgressSum = (int)((UXVIRT - 40 - 40 - 6) * (double)Update.UnzipPercent() / 100.0);
			} else {
				ProgressSum = (DownloadLenSumReal == 0)? 0 : (int)((UXVIRT - 40 - 40 - 6) * (double)ProgressTotalPosReal / (double)DownloadLenSumReal);
			}
			ProgressNumber = DownloadNumber;
			ProgressCount = DownloadCount;
			ProgressName = DownloadName;
			ProgressTitle = DownloadTitle;
			ProcessLauncherName = DownloadLauncherName;
			ProgressVisible = DownloadVisible;
			// Speed is in bytes per second. During the first second the span is 0 and -1 hides the
			// figure. For example, 3,000,000 bytes after 10 s gives 300,000 B/s, drawn as 300000 *
			// 8 / 1024 = 2343 Kbps.
			int SpanBySecond = (int)((System.currentTimeMillis() - DownloadBegin) / 1000);
			if( 0 < SpanBySecond ) ProgressSpeed = (int)((DownloadPosSumReal + DownloadPosReal) / SpanBySecond);
			else ProgressSpeed = -1;
		}
		// Moves a tenth of the way to the target each frame: 100 toward 200 gives (900 + 200) / 10
		// = 110. A target below the current value, as when a new file starts, or a completed file
		// sets the bar at once.
		ProgressAni = (!(Progress < ProgressAni) && !IsComplete)? (ProgressAni * 9.0f + (1 * Progress)) / 10.0f : Progress;
		// The total bar jumps to its target only when it falls back or when the list and the zip
		// are both done. Otherwise it eases like the file bar.
		ProgressAniSum = (!(ProgressSum < ProgressAniSum) && !(IsCompleteSum && Update.IsZipDone()))? (ProgressAniSum * 9.0f + (1 * ProgressSum)) / 10.0f : ProgressSum;
		ColorAni ++;
		
		boolean IsDrawed = false;
		
		// The waiting screen shows until the thread sets DownloadVisible and the background has
		// been decoded.
		if( !ProgressVisible || BG == null ) {

			IsDrawed = true;

			// 백그라운드 색상 지정
			Color.setARGB(224, 0, 0, 0); // 반투명 검정
			canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), Color);
			
			// 백그라운드에 대기 메시지 표시
			Color.setTextSize(25);
			Color.setARGB(255, 128, 128, 128);
			String LauncherMessage = Messages.getString("CyvilorUpdateView.CheckUpdate");
			Rect LauncherMessageBound = new Rect();
			Color.getTextBounds(LauncherMessage, 0, LauncherMessage.length(), LauncherMessageBound);
			canvas.drawText(LauncherMessage, (canvas.getWidth() - LauncherMessageBound.width()) / 2, (canvas.getHeight() + LauncherMessageBound.height()) / 2, Color);
			
		} else if( EnableEventPopup && EventBG != null && EventOK != null ) {

			// 배경 그리기
			canvas.drawBitmap(EventBG, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
			
			// 버튼 그리기
			if( !IsPushEventOK )
				canvas.drawBitmap(EventOK, null, new Rect(EventOK_X * canvas.getWidth() / EventBG.getWidth(), EventOK_Y * canvas.getHeight() / EventBG.getHeight(), (EventOK_X + EventOK.getWidth()) * canvas.getWidth() / EventBG.getWidth(), (EventOK_Y + EventOK.getHeight()) * canvas.getHeight() / EventBG.getHeight()), null);

			// Returning here skips the write-back at the end, so the space popup and the done flag
			// wait until the event screen is dismissed.
			return;
			
		} else {

			IsDrawed = true;

			// 백그라운드 색상 지정
			Color.setARGB(224, 0, 0, 0); // 반투명 검정
			canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), Color);
			
			int PosX = ( canvas.getWidth() - UXREAL ) / 2;
			int PosY = ( canvas.getHeight() - UYREAL ) / 2;
			canvas.drawBitmap(BG, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
			canvas.translate(PosX, PosY);

			// 알림 항목 그리기
			Color.setTextSize(UX[14]);
			Color.setARGB(255, 0, 0, 0);
			if( 0 < ProgressTitle.length() ) {
				String NameString = ProgressTitle;
				if( 0 < ProgressName.length() ) {
					// Names longer than 7 characters are cut to 5 plus two dots, for example
					// resource01.zip becomes resou.. .
					String TargetName = (7 < ProgressName.length())? ProgressName.substring(0, 5) + ".." : ProgressName;
					if( IsDeleteProcess ) NameString += "("+TargetName+((IsDeleteProcessDone)?Messages.getString("CyvilorUpdateView.Deleting"):")");
					else NameString += "("+TargetName+", "+(DownloadPos/_1KB)+"KB)";
				}
				Rect NameBound = new Rect();
				Color.getTextBounds(NameString, 0, NameString.length(), NameBound);
				canvas.drawText(NameString, UX[40], UY[UYVIRT - 90 - 5], Color);
			} else {
				canvas.drawText(Messages.getString("CyvilorUpdateView.ReadyForDownload"), UX[40], UY[UYVIRT - 90 - 5], Color);
			}
			// 진행 개수 표시
			if( 0 < ProgressCount ) {
				String CountString = "";
				if( IsDeleteProcess ) {
					CountString = (ProgressNumber) + "/" + ProgressCount;
				} else {
					if( ProgressNumber == 1 ) {
						CountString = "APK";
					} else {
						CountString = (ProgressNumber-1) + "/" + (ProgressCount-1);
					}
				}
				Rect CountBound = new Rect();
				Color.getTextBounds(CountString, 0, CountString.length(), CountBound);
				canvas.drawText(CountString, UX[UXVIRT - 40] - CountBound.width(), UY[UYVIRT - 90 - 5], Color);
			}
			
			canvas.drawText(Messages.getString("CyvilorUpdateView.StausSituation") + (IsRunUnzip? Messages.getString("CyvilorUpdateView.Decompression") : ""), UX[40], UY[UYVIRT - 50 - 5], Color);
			if( 0 < ProgressCount ) {
				
				String SizeString = "";
				if( !IsDeleteProcess ) {
					// Speed in bytes per second is turned into kilobits per second. Sizes are
					// whole MB, rounded down.
					if( ProgressSpeed!=-1 ) SizeString += "("+(ProgressSpeed*8/_1KB)+"Kbps) ";
					SizeString += ProgressTotalPosReal/_1MB + "/" + DownloadLenSumReal/_1MB + "MB";
				}
				Rect SizeBound = new Rect();
				Color.getTextBounds(SizeString, 0, SizeString.length(), SizeBound);
				canvas.drawText(SizeString, UX[UXVIRT - 40] - SizeBound.width(), UY[UYVIRT - 50 - 5], Color);
			}
			
			// ColorAni % 10 values 0 to 9 give a pulse of 5, 4, 3, 2, 1, 0, 1, 2, 3, 4. A colour
			// channel such as (AniValue + 15) * 118 / 20 then swings between 88 and 118.
			// Completion holds the pulse at 5, the brightest value.
			int AniValue = (IsComplete)? 5 : Math.abs(ColorAni%10 - 5);
			int AniValueSum = (IsCompleteSum && Update.IsZipDone())? 5 : Math.abs(ColorAni%10 - 5);
			int DrawY = 0;
			
			// 현재단계 프로그래스바
			DrawY = UYVIRT-90;
			// Three nested rectangles form the frame, and the fill runs from the inner left edge
			// at 43 to 43 plus the smoothed length.
			Color.setARGB(255, 76, 94, 120); // 스타일
			canvas.drawRect(UX[40], UY[DrawY], UX[(UXVIRT - 40)], UY[DrawY + 20], Color);
			Color.setARGB(255, 255, 255, 255); // 화이트
			canvas.drawRect(UX[42], UY[DrawY+2], UX[(UXVIRT - 40) - 2], UY[DrawY + 20 - 2], Color);						
			Color.setARGB(255, 62, 48, 34); // 스타일
			canvas.drawRect(UX[43], UY[DrawY+3], UX[(UXVIRT - 40) - 3], UY[DrawY + 20 - 3], Color);
			Color.setARGB(255, (AniValue + 15) * 118/20, (AniValue + 15) * 175/20, (AniValue + 15) * 252/20);
			canvas.drawRect(UX[43], UY[DrawY+3], UX[(int)ProgressAni + 43], UY[DrawY + 20 - 3], Color);
			
			// 전체진행 프로그래스바
			DrawY = UYVIRT-50;
			Color.setARGB(255, 76, 94, 120); // 스타일
			canvas.drawRect(UX[40], UY[DrawY], UX[(UXVIRT - 40)], UY[DrawY + 15], Color);
			Color.setARGB(255, 255, 255, 255); // 화이트
			canvas.drawRect(UX[42], UY[DrawY+2], UX[(UXVIRT - 40) - 2], UY[DrawY + 15 - 2], Color);						
			Color.setARGB(255, 62, 48, 34); // 스타일
			canvas.drawRect(UX[43], UY[DrawY+3], UX[(UXVIRT - 40) - 3], UY[DrawY + 15 - 3], Color);
			// Only the green channel differs, so the unzip stage shows a different bar colour from
			// the download.
			if( IsRunUnzip ) {
				Color.setARGB(255, (AniValueSum + 15) * 249/20, (AniValueSum + 15) * 226/20, (AniValueSum + 15) * 72/20);
			} else {
				Color.setARGB(255, (AniValueSum + 15) * 249/20, (AniValueSum + 15) * 139/20, (AniValueSum + 15) * 72/20);
			}
			canvas.drawRect(UX[43], UY[DrawY+3], UX[(int)ProgressAniSum + 43], UY[DrawY + 15 - 3], Color);
			
			canvas.translate(-PosX, -PosY);
			
			// 팝업 처리 부분
			if( IsPopupShow ) {
				
				int ResSize = Update.GetResSize();
				long AvailableSize = Update.GetAvailableSize();
				// Entered once, and only after both sizes are known, because -1 means not yet
				// known. Setting IsPopupWait and writing it back keeps later frames from showing
				// the popup again.
				if( !IsPopupWait && -1 < ResSize && -1 < AvailableSize ) { // 한번만 진입해야 한다.
					NativeFunction.AddLog("##### IsPopupShow(true) >>> " + ResSize + " >>> " + AvailableSize + " #####");
					IsPopupWait = true; // 한번만 진입해야 한다.
					// Too little space posts -5, whose dialog shows the shortfall and ends the
					// update. DownloadCheckDone stays false, so the thread keeps waiting until
					// closeThread sets DoBreak.
					if( AvailableSize < ResSize ) {
						NativeFunction.AddLog("##### IsPopupShow(2) >>> " + ResSize + " >>> " + AvailableSize + " #####");
						if( ExitRunnableCode == -9999 ) {
							NativeFunction.AddLog("##### IsPopupShow(2-1) #####");
							ExitRunnableCode = -5;
							MyHandler.post(ExitRunnable);
						}
					} else {

						NativeFunction.AddLog("#### Messages ResoureBundle getLocale() = " + Messages.getLocale().toString());
						boolean isModified = false;
						// Under zh_CN, mobile data without Wi-Fi forces the notice. Button labels
						// change to Continue and Cancel, and the Cancel button is added.
						String currentLocale = Messages.getLocale().toString(); 
						if( currentLocale.equalsIgnoreCase("zh_CN") )
						{
							isModified = true;
						}

						// zh_CN 로케일에서 Wi-Fi 없이 모바일망 연결 중이면 안내 팝업 출력
						if( !EnableCautionPopup && isModified ) {
								if( NativeFunction.getNetworkReceiver() != null && !NativeFunction.getNetworkReceiver().isCurrentWifiConnected() && NativeFunction.getNetworkReceiver().isCurrentGsmConnected() )
									EnableCautionPopup = true;
						}
		
						if( EnableCautionPopup ) {
							
							String positiveButton = "CyvilorUpdateView.Confirm";
							String negativeButton = "CyvilorUpdateView.Cancel";
							if( isModified )
							{
								positiveButton = "CyvilorUpdateView.Continue";
								negativeButton = "CyvilorUpdateView.Cancel";
							}
							AlertDialog.Builder Alert = new AlertDialog.Builder(Update.MyActivity);
							Alert.setCancelable(false);
							Alert.setTitle(Messages.getString("CyvilorUpdateView.NoticeTitle"));
							// The size line is appended only when Update needs the zip download,
							// shown in whole MB.
							Alert.setMessage(Messages.getString("CyvilorUpdateView.Notice1") + ( (Update.IsNeedZIPDown())?( Messages.getString("CyvilorUpdateView.Notice2") + ResSize/_1MB + Messages.getString("CyvilorUpdateView.Notice3")):("") ));
							Alert.setPositiveButton(Messages.getString(positiveButton), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									synchronized( DownloadSync ) { DownloadCheckDone = true; }
								}
							});
							// 취소 버튼 활성화 
							if( isModified )
							{
								// Cancel ends the update with -2 straight away, without going
								// through ExitRunnable.
								Alert.setNegativeButton(Messages.getString(negativeButton), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
										closeThread();
										NativeFunction.AddLog("CyvilorUpdateView() Call UpdateResult(-2)");
										closeNotification();
										Listener.UpdateResult(-2, "", "");
									}
								});
							}
							Alert.show();
						} else {
							// With no notice, the check counts as done at once and the thread goes
							// on to download.
							synchronized( DownloadSync ) { DownloadCheckDone = true; }
						}

						// ===========================================================
						// 다운로드 진행 알림 등록
						NativeFunction.AddLog("##### NotiManager ##### Begin");
						// The notification is set up only once space has passed, so RunProgress
						// starts updating it during the download. The -1 resets make sure the
						// first update is sent.
						ActivityForNoti = Update.MyActivity;
						IconIDForNoti = getResources().getIdentifier("icon", "drawable", ActivityForNoti.getPackageName());
						AppNameForNoti = getResources().getString(getResources().getIdentifier("app_name", "string", ActivityForNoti.getPackageName()));
						NotiManager =  (NotificationManager)ActivityForNoti.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE); 
						Noti = new Notification(IconIDForNoti, AppNameForNoti, System.currentTimeMillis()); 
						Noti.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT ; 
						Intent UserIntent = new Intent(ActivityForNoti, NotificationConfirm.class);
						// Tapping the notification opens NotificationConfirm.
						PendIntent = PendingIntent.getActivity(ActivityForNoti, 0, UserIntent, 0);
						LastNotiNumber = -1;
						LastNotiPercent = -1;
						NativeFunction.AddLog("##### NotiManager ##### End");
						
					}
				}
			}
		}
		
		// ===========================================================
		// 런처 버전 표시
		// ex) BiLauncher 1.0.0.xxxx
		if( IsDrawed && 0 < ProcessLauncherName.length() ) {
			Color.setTextSize(UX[14]);
			if( !ProgressVisible || BG == null ) Color.setARGB(32, 255, 255, 255);
			else Color.setARGB(32, 0, 0, 0);
			Rect LauncherNameBound = new Rect();
			Color.getTextBounds(ProcessLauncherName, 0, ProcessLauncherName.length(), LauncherNameBound);
			canvas.drawText(ProcessLauncherName, canvas.getWidth() - LauncherNameBound.width() - UX[40], canvas.getHeight() - UY[15], Color);
		}
	
		// ===========================================================
		// 권한이 OPB가 아니면 권한 문자열 표시
		if( IsDrawed && 0 != Update.GetCyvilorPermission().substring(0,3).compareTo("OPB") ) {
			Color.setTextSize(UX[14]);
			Color.setARGB(255, 0, 0, 160);
			canvas.drawText(Update.GetCyvilorPermission().substring(1), UX[40], canvas.getHeight() - UY[15], Color);
		}
		
		// Once the check is done, the popup request is cleared. Completion needs at least one
		// task, the whole list done and the zip finished, which releases the thread's success
		// wait.
		synchronized( DownloadSync ) {
			DownloadIsPopupWait = IsPopupWait;
			if( DownloadCheckDone && DownloadIsPopupShow ) DownloadIsPopupShow = false;
			if( 0 < ProgressCount && IsCompleteSum && Update.IsZipDone() ) DownloadDoneByDraw = true;
		}
    	
    }

	/**
	 * 다운로드 쓰레드 일시 중단
	 */
	@Override
	public void pauseThread() {
		// Records the pause start, then sets DoSleep only while the thread is still running.
		synchronized( DownloadSync ) { DownloadPause = System.currentTimeMillis(); }
		if( DownloadThread.isAlive() ) Update.DoSleep = true;
	}
	
	/**
	 * 다운로드 쓰레드 일시 재개
	 */
	@Override
	public void resumeThread() {
		// Adds the paused span to the start time: paused at 5000 ms and resumed at 8000 ms moves
		// DownloadBegin forward 3000 ms.
		synchronized( DownloadSync ) { DownloadBegin += System.currentTimeMillis() - DownloadPause; }
		if( DownloadThread.isAlive() ) Update.DoSleep = false;
	}

	
	/**
	 * 다운로드 작업 쓰레드 종료
	 */
	@Override
	public void closeThread() {
		// This raises DoBreak, which the download thread checks while it waits for the popup's
		// check and in its success branch, and stops the redraw timer.
		if( DownloadThread.isAlive() ) Update.DoBreak = true;
		// Also stops redraws and timeout checks. A cancelled Timer cannot be scheduled again.
		DownloadTimer.cancel();
	}

	/**
	 * APK 재설치 요청
	 */
	@Override
	public void process(String param) {
		// Passes the native side's parameter to CyvilorUpdate's reinstall request with a fixed 0.
		CyvilorUpdate.ApkReinstallRequest(param, 0);
	}
	
	/**
	 * 런처 버전 표시 이름 설정
	 */
	public static void SetLauncherVersion(String Version) {
		// The name is drawn only when non-empty. Here a fixed prefix is placed before the version.
		synchronized( DownloadSync ) { DownloadLauncherName = "BiLauncher " + Version; }
    }

	/**
	 * 진행 정보 초기화
	 * @param LenSum 실제용량 제외 포함. 진행 전체 길이
	 * @param LenSumReal 실제용량 포함. 진행 전체 길이
	 * @param Count 진행 작업 개수
	 */
	public static void ResetProgress(String Title, int LenSum, int LenSumReal, int Count) {
		// Starts a new list with totals set and no position. It must come before RunProgress,
		// whose sums build on these zeroes.
		synchronized( DownloadSync ) {
			CyvilorUpdateView.DownloadPos = 0;
			CyvilorUpdateView.DownloadPosReal = 0;
			CyvilorUpdateView.DownloadPosSum = 0;
			CyvilorUpdateView.DownloadPosSumReal = 0;
			CyvilorUpdateView.DownloadLen = 0;
			CyvilorUpdateView.DownloadLenReal = 0;
			CyvilorUpdateView.DownloadLenSum = LenSum;
			CyvilorUpdateView.DownloadLenSumReal = LenSumReal;
			CyvilorUpdateView.DownloadNumber = 0;
			CyvilorUpdateView.DownloadCount = Count;
			CyvilorUpdateView.DownloadName = "";
			CyvilorUpdateView.DownloadTitle = Title;
		}
	}
	
	/*
	 * [약속] ResetProgress 호출 후에 현재 진행 정보 설정
	 * @param Pos 현재 진행 위치
	 * @param Len 작업 길이
	 * @param Name 작업명
	 * @param IsNewProgress 새 작업을 시작했다면 true 아니면 false
	 * @param IsRealProgress 실제용량에 포함되는 작업이면 true
	 */
	public static void RunProgress(int Pos, int Len, String Name, boolean IsNewProgress, boolean IsRealProgress) {
		// When IsNewProgress is true, the previous task's lengths are added to the sums before
		// being replaced. With LenSum 300, a first task of 100 and then a new task of 200 at Pos
		// 200 give PosSum 100 and Number 2, and 100 + 200 = 300 marks the list complete.
		synchronized( DownloadSync ) {
			if( IsNewProgress ) {
				DownloadPosSum += DownloadLen;
				DownloadPosSumReal += DownloadLenReal;
				DownloadNumber++;
			}
			DownloadPos = Pos;
			DownloadPosReal = (IsRealProgress)? Pos : 0;
			DownloadLen = Len;
			DownloadLenReal = (IsRealProgress)? Len : 0;
			DownloadName = Name;
			if( 0 < DownloadLenSumReal ) {
				// Counts only real progress. For example, 400,000 done plus 100,000 current of
				// 1,000,000 gives 50%. The value is capped at 100, and at 100 the notification is
				// removed.
				int NotiPercent = (int)((100.0 * (DownloadPosSumReal+DownloadPosReal)) / DownloadLenSumReal);
				if( 100 < NotiPercent ) NotiPercent = 100;
				if( !(LastNotiNumber == DownloadNumber && LastNotiPercent == NotiPercent) ) {
					LastNotiNumber = DownloadNumber;
					LastNotiPercent = NotiPercent;
					if( NotiManager != null ) {
						if( NotiPercent < 100 ) {
							// Uses the same count as the screen, leaving out the first item.
							Noti.setLatestEventInfo(ActivityForNoti , AppNameForNoti , (DownloadNumber-1)+"/"+(DownloadCount-1)+"("+NotiPercent+"%)" , PendIntent); 
							NotiManager.notify(7979, Noti); 
						} else {
							closeNotification();
						}
					}
				}
			}
		}
    }

	/*
	 * 진행 정보 백업
	 */
    public static void BackupProgress() {
    	
    	// Copies the current progress under the lock so RollbackProgress can restore it.
    	synchronized( DownloadSync ) {
    		BackupPos = DownloadPos;
    		BackupPosSum = DownloadPosSum;
    		BackupPosSumReal = DownloadPosSumReal;
    		BackupLen = DownloadLen;
    		BackupLenReal = DownloadLenReal;
    		BackupLenSum = DownloadLenSum;
    		BackupLenSumReal = DownloadLenSumReal;
    		BackupNumber = DownloadNumber;
    		BackupCount = DownloadCount;
    		BackupName = DownloadName;
    		BackupTitle = DownloadTitle;
    	}
		
	}
    
    /*
	 * 백업한 진행 정보 복원
	 */
    public static void RollbackProgress() {
    	
    	// Restores the values from the last BackupProgress call, so that call must come first.
    	synchronized( DownloadSync ) {
    		DownloadPos = BackupPos;
    		DownloadPosSum = BackupPosSum;
    		DownloadPosSumReal = BackupPosSumReal;
    		DownloadLen = BackupLen;
    		DownloadLenReal = BackupLenReal;
    		DownloadLenSum = BackupLenSum;
    		DownloadNumber = BackupNumber;
    		DownloadCount = BackupCount;
    		DownloadName = BackupName;
    		DownloadTitle = BackupTitle;
    	}
		
	}
    
    /*
	 * 에러 메시지 표시
	 */
	public static void ErrorProgress(String Message) {
		// Can be called from any thread, since it only stores the message and posts to MyHandler.
		// An empty message hides the error dialog.
		DownloadErrorMessage = Message;
		MyHandler.post(ErrorRunnable);
	}
	
    /**
     * Starts or restarts the 10 s window for this connection. InvalidateRunnable disconnects it if
     * ClearTimeOut is not called in time.
     */
    public static void ResetTimeOut(HttpURLConnection Connection) {
    	synchronized( TimeOutSync ) {
    		TimeOutConnection = Connection;
    		TimeOutBegin = System.currentTimeMillis();
    	}
	}

    /**
     * Stops watching, so the next timer tick skips the timeout check.
     */
    public static void ClearTimeOut() {
    	synchronized( TimeOutSync ) {
    		TimeOutConnection = null;
    		TimeOutBegin = -1;
    	}	
	}
    
    // TOUCH EVENT
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are handled only while the event screen is drawn. Otherwise false is returned
		// and the view does not take them.
		boolean rtv = false;
		
		if( EnableEventPopup && EventBG != null && EventOK != null ) {
		
			rtv = true;

			// View pixels are mapped to off-screen bitmap pixels to match drawing. With an
			// 800-wide bitmap and a 1600-wide view, a touch at 1000 maps to 500.
			int x = (int)event.getX() * LauncherCanvas.getWidth() / getWidth();
			int y = (int)event.getY() * LauncherCanvas.getHeight() / getHeight();
	
			// 터치 좌표가 OK 버튼 영역 안에 있는가?
			boolean IsInRect = (EventOK_X * LauncherCanvas.getWidth() / EventBG.getWidth() <= x &&
					EventOK_Y * LauncherCanvas.getHeight() / EventBG.getHeight() <= y &&
					x < (EventOK_X + EventOK.getWidth()) * LauncherCanvas.getWidth() / EventBG.getWidth() &&
					y < (EventOK_Y + EventOK.getHeight()) * LauncherCanvas.getHeight() / EventBG.getHeight());

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				
				// Pressing or sliding inside the button marks it pressed, and sliding out clears
				// that.
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					if( IsInRect ) {
						IsPushEventOK = true;
					} else {
						IsPushEventOK = false;
					}
					break;
				case MotionEvent.ACTION_UP:
					// A release counts only if the press is still inside. Clearing
					// EnableEventPopup lets the next frame show the progress screen and run the
					// space popup.
					if( IsInRect && IsPushEventOK ) {
						IsPushEventOK = false;
						EnableEventPopup = false;
					}
					break;
			} // switch
		} // if
		
		return rtv;
	}

	@Override
	public View getView() {
		// Hands the native side this view so it can place it on screen.
		return this;
	}


}
