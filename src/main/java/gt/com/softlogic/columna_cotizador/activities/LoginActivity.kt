/*
 * Login screen that validates the typed email and password and sends them through the Retrofit
 * client. On success it stores the email and returned token with Paper, then clears the back stack
 * to the main screen. The login button and the keyboard Done action both run the same task. A
 * progress dialog covers the request and is hidden first in both callbacks, and server or network
 * errors are shown through message.
 */
package gt.com.softlogic.columna_cotizador.activities

import android.os.Bundle
import android.util.Patterns
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import gt.com.softlogic.columna_cotizador.R
import gt.com.softlogic.columna_cotizador.apis.RetrofitClientInstance
import gt.com.softlogic.columna_cotizador.global.Constants
import gt.com.softlogic.columna_cotizador.global.gotoActivityClear
import gt.com.softlogic.columna_cotizador.global.hideKeyboard
import gt.com.softlogic.columna_cotizador.global.hideProgressDialog
import gt.com.softlogic.columna_cotizador.global.isInternetConnected
import gt.com.softlogic.columna_cotizador.global.message
import gt.com.softlogic.columna_cotizador.global.paperWrite
import gt.com.softlogic.columna_cotizador.global.parseErrorMessageFromErrorBody
import gt.com.softlogic.columna_cotizador.global.shakeAnimation
import gt.com.softlogic.columna_cotizador.global.showProgressDialog
import gt.com.softlogic.columna_cotizador.global.showToast
import gt.com.softlogic.columna_cotizador.structures.AuthInfo
import kotlinx.android.synthetic.main.activity_login.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : BaseActivity() {
    override fun onCreate (savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initView()
    }

    override fun initView() {

        txtVersion.text = String.format("ver. %s", "1.0.3")

        btnLogin.setOnClickListener { loginTask() }

        // Returning true consumes only the Done action; other actions fall through to default
        // handling.
        editPassword.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                loginTask()
                return@OnEditorActionListener true
            }
            false
        })
    }

    override fun activityFinish() { finish() }

    /**
     * Checks run in order and stop at the first failure: connectivity, empty email, email format,
     * empty password; each field error shakes its field with a message.
     */
    private fun loginTask() {
        if(!isInternetConnected(this)) {
            showToast(this, getString(R.string.no_internet))
            return
        }

        val email = editEmail.text.toString()
        val password = editPassword.text.toString()

        if(email.isEmpty()) {
            editEmail.shakeAnimation(getString(R.string.email_required))
            return
        }

        // The pattern is checked on the trimmed text, while the value sent and stored is the text
        // as typed.
        if(!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
            editEmail.shakeAnimation(getString(R.string.email_is_incorrect))
            return
        }

        if(password.isEmpty()) {
            editPassword.shakeAnimation(getString(R.string.password_required))
            return
        }

        btnLogin.hideKeyboard()
        showProgressDialog(this)

        val params = HashMap<String, Any>()
        params["email"] = email
        params["password"] = password
        // The map passed to login carries the credentials plus a fixed device name.
        params["device_name"] = "Android"

        RetrofitClientInstance.getInstance().login(params).enqueue(object :
            Callback<AuthInfo> {
            override fun onResponse(call: Call<AuthInfo>?, response: Response<AuthInfo>?) {
                hideProgressDialog(this@LoginActivity)
                // Success needs both a 2xx status and a parsed body, so the non-null assertion
                // below holds.
                if(response?.body() != null && response.isSuccessful) {
                    paperWrite(Constants.PAPER_EMAIL, email)
                    paperWrite(Constants.PAPER_TOKEN, response.body()!!.token)
                    showToast(this@LoginActivity, getString(R.string.login_success))
                    gotoActivityClear(this@LoginActivity, MainActivity::class.java)
                } else {
                    val errorBody = response?.errorBody()
                    // With no error body, the message shown is an empty string.
                    val error = if(errorBody != null) parseErrorMessageFromErrorBody(errorBody.string()) else ""
                    message(this@LoginActivity, error)
                }
            }

            override fun onFailure(call: Call<AuthInfo>?, t: Throwable?) {
                hideProgressDialog(this@LoginActivity)
                // Falls back to the generic server-error text when the throwable or its message is
                // null.
                message(this@LoginActivity, t?.localizedMessage ?: getString(R.string.unexpected_server_error))
            }
        })
    }

}
