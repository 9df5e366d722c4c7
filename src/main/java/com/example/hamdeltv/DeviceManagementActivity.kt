package com.example.hamdeltv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists the account's devices and deletes them. Opened signed in (Bearer token) or from a login
 * refused for the device limit (USER and PASS extras, sent to the server as they are).
 */
class DeviceManagementActivity : AppCompatActivity() {

    private lateinit var rvDevices: RecyclerView
    private lateinit var progressDevices: ProgressBar

    private var auth: String? = null
    private var user: String? = null
    private var pass: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_management)

        rvDevices = findViewById(R.id.rvDevices)
        progressDevices = findViewById(R.id.progressDevices)
        rvDevices.layoutManager = LinearLayoutManager(this)

        user = intent.getStringExtra("USER")
        if (user != null) {
            // From a login: no token yet, the credentials identify the account. On the OTP path
            // PASS is "otp_login".
            pass = intent.getStringExtra("PASS")
        } else {
            val token = ApiClient.userToken ?: SessionManager(this).getToken()
            if (token.isNullOrEmpty()) {
                Toast.makeText(this, "لطفا وارد شوید", Toast.LENGTH_SHORT).show()
                finish()
                return
            }
            auth = "Bearer $token"
        }

        loadDevices()
    }

    private fun loadDevices() {
        progressDevices.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val devices = withContext(Dispatchers.IO) {
                    ApiClient.getService(this@DeviceManagementActivity).getDevices(auth, user, pass)
                }
                rvDevices.adapter = DeviceAdapter(devices) { device -> deleteDevice(device) }
            } catch (e: Exception) {
                Toast.makeText(this@DeviceManagementActivity, "خطا در ارتباط با سرور", Toast.LENGTH_SHORT).show()
            } finally {
                progressDevices.visibility = View.GONE
            }
        }
    }

    private fun deleteDevice(device: DeviceModel) {
        progressDevices.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    ApiClient.getService(this@DeviceManagementActivity).deleteDevice(auth, user, pass, device.deviceId)
                }
                // Hidden here rather than in a finally block, so it does not hide the spinner of
                // the reload started below.
                progressDevices.visibility = View.GONE
                if (response.status == "success") {
                    Toast.makeText(this@DeviceManagementActivity, "دستگاه حذف شد", Toast.LENGTH_SHORT).show()
                    // From a login, the user goes back to log in again; signed in, the list
                    // reloads.
                    if (user != null) finish() else loadDevices()
                } else {
                    Toast.makeText(this@DeviceManagementActivity, response.message ?: "خطا در ارتباط با سرور", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                progressDevices.visibility = View.GONE
                Toast.makeText(this@DeviceManagementActivity, "خطا در ارتباط با سرور", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private class DeviceAdapter(
        private val devices: List<DeviceModel>,
        private val onDelete: (DeviceModel) -> Unit
    ) : RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>() {

        class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val txtName: TextView = itemView.findViewById(R.id.txtDeviceName)
            val txtType: TextView = itemView.findViewById(R.id.txtDeviceType)
            val txtDate: TextView = itemView.findViewById(R.id.txtDeviceDate)
            val badgeCurrent: TextView = itemView.findViewById(R.id.badgeCurrentDevice)
            val btnDelete: Button = itemView.findViewById(R.id.btnDeleteDevice)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false)
            return DeviceViewHolder(view)
        }

        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            val device = devices[position]
            holder.txtName.text = device.name ?: ""
            holder.txtType.text = device.type ?: ""
            holder.txtDate.text = device.date ?: ""
            holder.badgeCurrent.visibility = if (device.isCurrent == true) View.VISIBLE else View.GONE
            holder.btnDelete.setOnClickListener { onDelete(device) }
        }

        override fun getItemCount(): Int = devices.size
    }
}
