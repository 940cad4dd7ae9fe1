/*
 * Compose screens for signing in, onboarding and unlocking the app, plus the shared widgets and
 * device-lock helpers they use. LoginScreen launches the intent from vm.googleSignInClient through
 * an activity-result launcher and passes the outcome back to the view model. OnboardingScreen
 * keeps the name, phone and photo as local state and sends them to vm.completeOnboarding. That
 * photo comes either from vm.pendingGooglePhotoB64 or from a gallery pick that
 * encodeOnboardingPhoto encodes in a coroutine. LockScreen runs authenticate on entry and on each
 * button tap; every successful path ends in vm.onUnlocked, and failed or cancelled attempts leave
 * the lock screen showing.
 */
package app.sendi.chat

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.launch

/** Warna field teks di layar login/onboarding. */
private val FieldColors: TextFieldColors
    @Composable get() = OutlinedTextFieldDefaults.colors(
        focusedTextColor = inkText,
        unfocusedTextColor = inkText,
        focusedContainerColor = fieldContainerFocused,
        unfocusedContainerColor = fieldContainer,
        focusedBorderColor = skyPrimary,
        unfocusedBorderColor = Color.White.copy(alpha = 0.8f),
    )

/** Tombol utama lebar penuh; menampilkan spinner dan nonaktif selama [busy]. */
@Composable
private fun PrimaryButton(
    text: String,
    busy: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Busy overrides the caller's enabled flag, so a second tap cannot fire while the view model
    // reports work in progress, even when the form itself is valid.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        enabled = enabled && !busy,
        shape = RoundedCornerShape(26.dp),
        colors = ButtonDefaults.buttonColors(containerColor = skyPrimary, contentColor = Color.White),
    ) {
        // The spinner replaces the label inside the fixed 52 dp button, so the layout does not
        // jump when busy toggles.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Color.White, strokeWidth = 2.dp
            )
        } else {
            Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Kartu kaca di tengah layar, wadah isi layar login dan onboarding. */
@Composable
private fun AuthCard(content: @Composable ColumnScope.() -> Unit) {
    // The outer column fills the screen and applies system-bar and keyboard (ime) padding, so the
    // centred card moves up above the soft keyboard instead of being covered by it.
    AmbientBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .glass(RoundedCornerShape(28.dp), true)
                    .padding(24.dp)
            ) {
                content()
            }
        }
    }
}

/**
 * Layar belum login: masuk dengan akun Google langsung di dalam app.
 * Satu akun Google = satu akun SendiApp.
 */
@Composable
fun LoginScreen(vm: AppViewModel) {
    val context = LocalContext.current

    // The launcher is registered during composition. RESULT_OK hands the returned intent to the
    // view model, and every other result code, including a back press, counts as a cancel.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            vm.onGoogleSignInResult(result.data)
        } else {
            vm.onGoogleSignInCancelled()
        }
    }

    AuthCard {
        Text("SendiApp", color = inkText, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(4.dp))
        Text(
            "Masuk dengan akun Google. Satu akun Google = satu akun SendiApp.",
            color = inkSecondary, fontSize = 14.sp
        )
        Spacer(Modifier.height(20.dp))

        // The error text comes only from the view model and appears above the button whenever it
        // is non-null.
        vm.authError?.let {
            Text(it, color = badgeRose, fontSize = 13.sp)
            Spacer(Modifier.height(10.dp))
        }

        // The view model is told before the launch, and if building the client or launching
        // throws, it gets onGooglePickerLaunchFailed instead. Each tap therefore ends in either a
        // later result callback or that failure call.
        PrimaryButton(
            text = "Masuk dengan Google",
            busy = vm.authBusy,
            onClick = {
                vm.onGooglePickerLaunching()
                try {
                    // Catching Throwable also covers a failure inside vm.googleSignInClient, not
                    // only inside launch.
                    launcher.launch(vm.googleSignInClient(context).signInIntent)
                } catch (e: Throwable) {
                    // Picker gagal dibuka: kembalikan tombol ke keadaan siap.
                    vm.onGooglePickerLaunchFailed()
                }
            },
        )

        Spacer(Modifier.height(10.dp))
        Text(
            "Dengan masuk, kamu menyetujui akun Google-mu dipakai untuk masuk. Nomor HP tidak dipakai untuk masuk — ia hanya syarat pelengkap saat pertama kali mendaftar.",
            color = inkMuted, fontSize = 11.sp, textAlign = TextAlign.Center
        )
    }
}

/**
 * Onboarding: nama tampil (awalnya dari akun Google, bisa diedit), nomor HP,
 * dan foto profil opsional.
 */
@Composable
fun OnboardingScreen(vm: AppViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // remember uses pendingGoogleName only on first composition. If the view model's value changes
    // later, the field keeps what it started with or what the user typed.
    var displayName by remember { mutableStateOf(vm.pendingGoogleName) }
    var phone by remember { mutableStateOf("") }
    // The MutableState holders are kept as objects, not only as delegates, because
    // encodeOnboardingPhoto receives them directly to write the encoded photo, an error and the
    // busy flag from its coroutine.
    val photoB64State = remember { mutableStateOf<String?>(null) }
    var photoB64 by photoB64State
    // Read through .value, not a delegate. It turns true on the first gallery pick and never
    // resets while this screen stays composed.
    val userPickedPhoto = remember { mutableStateOf(false) }
    // Selama foto pilihan masih diproses, tombol simpan dinonaktifkan.
    val photoBusyState = remember { mutableStateOf(false) }
    var photoBusy by photoBusyState
    val localErrorState = remember { mutableStateOf<String?>(null) }
    var localError by localErrorState

    // Foto Google bisa tiba belakangan; jangan timpa foto yang sudah
    // dipilih user sendiri dari galeri.
    LaunchedEffect(vm.pendingGooglePhotoB64) {
        // The effect restarts whenever the view model's Google photo changes. A null value changes
        // nothing, and a photo that arrives after a gallery pick is ignored because
        // userPickedPhoto is already true.
        val googlePhoto = vm.pendingGooglePhotoB64
        if (googlePhoto != null && !userPickedPhoto.value) {
            photoB64 = googlePhoto
        }
    }
    // userPickedPhoto is set before encoding starts, so a Google photo that arrives mid-encode
    // still cannot replace the picked one.
    val pickPhoto = rememberGalleryPicker { uri ->
        userPickedPhoto.value = true
        // photoBusy stays true until encodeOnboardingPhoto clears it once encoding returns.
        // Until then, saving and picking again are both blocked.
        photoBusy = true
        // The coroutine belongs to rememberCoroutineScope, so it is cancelled if this screen
        // leaves composition before encoding finishes.
        scope.launch {
            encodeOnboardingPhoto(context, uri, photoB64State, localErrorState, photoBusyState)
        }
    }

    AuthCard {
        Text("Kenalan Dulu", color = inkText, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(4.dp))
        Text(
            "Nama ini yang tampil ke orang lain. Orang menambahkanmu lewat PIN Sendi yang dibuat otomatis untuk akunmu.",
            color = inkSecondary, fontSize = 14.sp
        )
        Spacer(Modifier.height(20.dp))

        // Preview foto profil; tap lencana kamera untuk ganti.
        Box(
            modifier = Modifier.align(Alignment.CenterHorizontally),
            contentAlignment = Alignment.BottomEnd
        ) {
            // Initials example: "  sky blue cat " is trimmed, split on spaces, empties are dropped
            // and the first two words are kept, giving "SB". A blank name yields an empty string,
            // which ifBlank turns into "S".
            Avatar(
                photoB64 = photoB64,
                contentDescription = "Foto profil",
                fallbackInitials = displayName.trim().split(" ").filter { it.isNotEmpty() }
                    .take(2).joinToString("") { it.first().toString().uppercase() }.ifBlank { "S" },
                size = 84.dp,
            )
            // Taps are ignored while a photo is encoding, and the camera icon becomes a spinner,
            // so only one encode runs at a time.
            Surface(
                onClick = { if (!photoBusy) pickPhoto() },
                shape = CircleShape,
                color = skyPrimary,
                modifier = Modifier.size(28.dp),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    if (photoBusy) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(15.dp),
                            color = Color.White, strokeWidth = 2.dp
                        )
                    } else {
                        Icon(
                            Icons.Filled.PhotoCamera,
                            contentDescription = "Pilih foto profil",
                            tint = Color.White,
                            modifier = Modifier.size(15.dp),
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "Foto profil (opsional)",
            color = inkMuted, fontSize = 12.sp,
            modifier = Modifier.align(Alignment.CenterHorizontally)
        )
        Spacer(Modifier.height(16.dp))

        // Editing either field clears the local error, so a message from an earlier save attempt
        // disappears once the user changes the input.
        OutlinedTextField(
            value = displayName,
            onValueChange = { displayName = it; localError = null },
            label = { Text("Username") },
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier.fillMaxWidth(),
            colors = FieldColors,
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = phone,
            onValueChange = { phone = it; localError = null },
            label = { Text("Nomor HP") },
            placeholder = { Text("mis. 08xxxxxxxxxx") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier.fillMaxWidth(),
            colors = FieldColors,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "Syarat pelengkap pendaftaran. Nomor ini TIDAK diverifikasi (tidak ada SMS/kode), TIDAK dipakai untuk masuk, dan TIDAK pernah ditampilkan ke siapa pun.",
            color = inkMuted, fontSize = 11.sp
        )

        localError?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = badgeRose, fontSize = 13.sp)
        }

        Spacer(Modifier.height(20.dp))
        // Saving needs a non-blank name and phone and no photo in progress, and PrimaryButton also
        // blocks it while vm.authBusy is set. The raw, untrimmed text is passed on, and any error
        // the view model reports through the callback is shown above the button.
        PrimaryButton(
            text = "Simpan & Mulai",
            busy = vm.authBusy,
            enabled = displayName.isNotBlank() && phone.isNotBlank() && !photoBusy,
            onClick = {
                vm.completeOnboarding(
                    displayName = displayName,
                    phoneRaw = phone,
                    photoB64 = photoB64,
                ) { err -> localError = err }
            },
        )
    }
}

/**
 * Layar kunci app: dibuka dengan biometrik atau kunci layar perangkat.
 * User tetap login; layar ini hanya menjaga tampilan app.
 */
@Composable
fun LockScreen(vm: AppViewModel) {
    val context = LocalContext.current
    // If the context is not a FragmentActivity, this is null and authenticate unlocks at once,
    // because BiometricPrompt needs a FragmentActivity.
    val activity = context as? FragmentActivity

    // Only RESULT_OK from the device-credential screen unlocks. The same launcher is passed down
    // to every keyguard fallback.
    val keyguardLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) vm.onUnlocked()
        // batal/gagal: tetap di layar ini, tombol tetap bisa dipencet ulang
    }

    // Keyed on Unit, this runs once when the lock screen enters composition, so the prompt appears
    // without a tap. The button below repeats the same call.
    LaunchedEffect(Unit) {
        authenticate(activity, vm, context, keyguardLauncher)
    }

    AmbientBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Icon(
                Icons.Filled.Lock,
                contentDescription = null,
                modifier = Modifier.size(56.dp),
                tint = skyHeaderDark
            )
            Spacer(Modifier.height(16.dp))
            Text("SendiApp Terkunci", color = inkText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(
                "Kamu tetap masuk — kunci ini hanya menjaga layar app.",
                color = inkSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = { authenticate(activity, vm, context, keyguardLauncher) },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(26.dp),
                colors = ButtonDefaults.buttonColors(containerColor = skyPrimary, contentColor = Color.White)
            ) { Text("Buka Kunci") }
        }
    }
}

/** Apakah perangkat punya kunci layar apa pun (PIN/pola/sandi),
 * dicek via KeyguardManager. */
private fun deviceSecure(context: Context): Boolean =
    (context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)?.isDeviceSecure == true

/** Tampilkan konfirmasi kunci layar perangkat. Kalau tidak bisa diluncurkan
 * dan perangkat memang tidak punya kunci layar, app langsung dibuka. */
@Suppress("DEPRECATION")
private fun authenticateWithKeyguard(
    context: Context,
    vm: AppViewModel,
    keyguardLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    // createConfirmDeviceCredentialIntent is deprecated, hence the suppression. It returns null
    // when the device has no screen lock set.
    val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
    val intent = keyguard?.createConfirmDeviceCredentialIntent(
        "SendiApp Terkunci",
        "Masukkan PIN, pola, atau kata sandi layar HP kamu",
    )
    // If the launch is guarded and runLaunchGuarded reports false, the app unlocks only when the
    // device has no screen lock. With a lock, the screen stays up for a retry. A null intent on a
    // secure device likewise does nothing.
    if (intent != null) {
        if (!runLaunchGuarded { keyguardLauncher.launch(intent) } && !deviceSecure(context)) vm.onUnlocked()
    } else if (!deviceSecure(context)) {
        vm.onUnlocked()
    }
}

/**
 * Buka kunci app lewat BiometricPrompt. Di bawah API 30, kalau biometrik
 * tidak tersedia, jatuh ke kunci layar perangkat.
 */
private fun authenticate(
    activity: FragmentActivity?,
    vm: AppViewModel,
    context: Context,
    keyguardLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    // Both branches return Unit, so returning vm.onUnlocked() both unlocks and exits.
    if (activity == null) return vm.onUnlocked()
    val bm = BiometricManager.from(activity)
    // The branch splits at API 30 (R). That is the level where this code combines strong
    // biometrics with device credentials in one prompt.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // API 30+ boleh biometrik + kredensial perangkat sekaligus: prompt
        // Android sendiri yang nawarin tombol "PIN" kalau sidik gagal.
        val authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
        // canAuthenticate is asked about the combined set, so SUCCESS means at least one of strong
        // biometrics or device credential is usable.
        when (bm.canAuthenticate(authenticators)) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                // The main executor delivers the callback on the UI thread. Only success is
                // handled, so an error or cancel leaves the lock screen up with the button
                // available.
                val prompt = BiometricPrompt(
                    activity, ContextCompat.getMainExecutor(activity),
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
                            vm.onUnlocked()
                    })
                // No negative button is set here because DEVICE_CREDENTIAL is allowed, and in that
                // case the prompt itself offers the credential option instead.
                prompt.authenticate(
                    BiometricPrompt.PromptInfo.Builder()
                        .setTitle("SendiApp Terkunci")
                        .setSubtitle("Gunakan sidik jari atau kunci layar untuk membuka")
                        .setAllowedAuthenticators(authenticators)
                        .build()
                )
            }
            // Belum ada kunci sama sekali: jangan mentok, app tetap dibuka.
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> vm.onUnlocked()
            // No prompt now (no or busy hardware, other status): the device screen lock opens it.
            else -> authenticateWithKeyguard(context, vm, keyguardLauncher)
        }
    } else {
        // Below API 30, only weak biometrics are requested. The device screen lock is reached
        // either through the prompt's negative button or through the fallbacks below.
        when (bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                val prompt = BiometricPrompt(
                    activity,
                    ContextCompat.getMainExecutor(activity),
                    object : BiometricPrompt.AuthenticationCallback() {
                        // Success unlocks directly. The device-credential path instead unlocks
                        // through keyguardLauncher's RESULT_OK check.
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
                            vm.onUnlocked()

                        // Only the negative button leads to the keyguard. Other errors, such as a
                        // user cancel or a lockout, leave the lock screen up for another tap.
                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            // Tombol "Pakai PIN Layar" (negative button): buka
                            // lewat PIN/pola/sandi layar perangkat.
                            if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                                authenticateWithKeyguard(context, vm, keyguardLauncher)
                            }
                        }
                    },
                )
                // setNegativeButtonText is needed here because device credentials are not among
                // the allowed authenticators, and that button is the route into
                // authenticateWithKeyguard.
                prompt.authenticate(
                    BiometricPrompt.PromptInfo.Builder()
                        .setTitle("SendiApp Terkunci")
                        .setSubtitle("Gunakan sidik jari untuk membuka")
                        .setNegativeButtonText("Pakai PIN Layar")
                        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                        .build()
                )
            }
            // Biometrik belum terdaftar atau tidak ada: pakai kunci layar
            // perangkat kalau ada, kalau tidak app langsung dibuka.
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED,
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                // deviceSecure is checked before falling back. Without a screen lock, the keyguard
                // path would have nothing to confirm, so the app unlocks instead.
                if (deviceSecure(context)) {
                    authenticateWithKeyguard(context, vm, keyguardLauncher)
                } else {
                    vm.onUnlocked()
                }
            }
            // Hardware busy or another status: the device screen lock opens it, as above.
            else -> authenticateWithKeyguard(context, vm, keyguardLauncher)
        }
    }
}
