/*
 * Keeps the app in the foreground. Every three seconds on the main looper it checks whether this
 * app's process is in the foreground and, if it is not, relaunches an activity. Both
 * onStartCommand and the loop read "modo_tecnico"; when it is true, the service stops and the loop
 * ends. A saved pairing code of six characters selects the player screen as the target, otherwise
 * the main screen.
 */
package br.com.brivolia

import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

class WatchdogService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * The interval is in milliseconds.
     */
    private val checkInterval: Long = 3000L 

    private val monitorRunnable = object : Runnable {
        override fun run() {
            val prefs = getSharedPreferences("BrivoLiaPrefs", Context.MODE_PRIVATE)
            val modoTecnico = prefs.getBoolean("modo_tecnico", false)
            
            if (modoTecnico) {
                // Pending posts are removed before stopping, so the loop cannot run again after
                // stopSelf.
                handler.removeCallbacks(this)
                stopSelf() 
                return
            }

            if (!isAppInForeground()) {
                bringAppToFront()
            }

            // The runnable reposts itself; because onStartCommand removes it before posting, only
            // one copy is ever queued.
            handler.postDelayed(this, checkInterval)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = getSharedPreferences("BrivoLiaPrefs", Context.MODE_PRIVATE)
        val modoTecnico = prefs.getBoolean("modo_tecnico", false)

        if (modoTecnico) {
            stopSelf()
            // NOT_STICKY asks the system not to recreate the service while technical mode is on.
            return START_NOT_STICKY
        }

        // Evita laços de monitoramento duplicados em chamadas repetidas
        handler.removeCallbacks(monitorRunnable)
        handler.post(monitorRunnable)
        // STICKY asks the system to recreate the service after it is killed, which restarts
        // monitoring.
        return START_STICKY
    }

    private fun isAppInForeground(): Boolean {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        // A null list counts as not being in the foreground, which triggers a relaunch.
        val appProcesses = activityManager.runningAppProcesses ?: return false
        
        for (appProcess in appProcesses) {
            if (appProcess.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                appProcess.processName == packageName) {
                return true 
            }
        }
        return false 
    }

    private fun bringAppToFront() {
        try {
            val prefs = getSharedPreferences("BrivoLiaPrefs", Context.MODE_PRIVATE)
            val codigoSalvo = prefs.getString("pairing_code", null)

            // Decide se deve trazer de volta o PlayerActivity ou a MainActivity
            val targetClass = if (codigoSalvo != null && codigoSalvo.length == 6) {
                PlayerActivity::class.java
            } else {
                MainActivity::class.java
            }

            val intent = Intent(this, targetClass)
            // NEW_TASK is required when starting from a Service. REORDER_TO_FRONT and SINGLE_TOP
            // bring an existing instance forward instead of stacking a new copy.
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
    
    override fun onDestroy() {
        super.onDestroy()
        // This stops the loop when the service is destroyed for any reason.
        handler.removeCallbacks(monitorRunnable)
    }
}
