/*
 * Data binding adapters that turn bound values into view state. Glide loads avatars and image
 * files, Joda-Time and SimpleDateFormat format durations and dates, and the organization adapters
 * choose between an organization's name or avatar and the signed-in user's. The organization
 * lookups use the application context from BrisariaApplication, not the view's context.
 */
package app.brisaria.android

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.databinding.BindingAdapter

import app.brisaria.android.account.BrisariaAccountManager
import app.brisaria.android.activity.BrisariaApplication
import app.brisaria.android.activity.Utils

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.brisaria.sdk.MAPOrganization

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.joda.time.Duration
import org.joda.time.PeriodType
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.PeriodFormatterBuilder

@BindingAdapter("app:url")
fun CircleImageView.setUrl(url: String?) {
    // A null URL starts no load, so the view keeps whatever image it already shows.
    if (url != null)
        Glide.with(context)
            .load(url)
            .into(this)
}

@BindingAdapter("app:visibility")
fun View.setVisibility(value: Boolean) {
    // False maps to GONE rather than INVISIBLE, so the view also stops taking up layout space.
    this.setVisibility(if (value) View.VISIBLE else View.GONE)
}

@BindingAdapter("app:duration")
fun TextView.setDuration(seconds: Int) {
    val duration = Duration.standardSeconds(seconds.toLong())

    val formatter = PeriodFormatterBuilder()
        .appendDays()
        .appendSuffix(" d ")
        .appendHours()
        .appendSuffix(" h ")
        .appendMinutes()
        .appendSuffix(" min")
        .toFormatter()

    // The dayTime period type folds the seconds into days, hours and minutes; for example, 90061
    // seconds becomes 1 d 1 h 1 min, and the leftover second is dropped because no seconds field
    // is appended.
    this.text = formatter.print(duration.toPeriod().normalizedStandard(PeriodType.dayTime()))
}

@BindingAdapter("app:date")
fun TextView.setDate(date: String) {
    // The input is parsed as a LocalDate in year-month-day order, and the output month name comes
    // from the default locale.
    val inputFormat: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-d")
    val outputFormat: DateTimeFormatter = DateTimeFormat.forPattern("d MMM yyyy")

    this.text = inputFormat.parseLocalDate(date).toString(outputFormat)
}

@BindingAdapter("app:date")
fun TextView.setDate(date: Date?) {
    val dayTimeFormat = SimpleDateFormat("MMMM d, yyyy HH:mm", Locale.US)

    // A null date hides the view; a non-null date is formatted in US English.
    if (date != null) {
        this.text = dayTimeFormat.format(date)
    } else {
        this.visibility = View.GONE
    }
}

@BindingAdapter("app:imageFile")
fun ImageView.setSrc(imageFilePath: File?) {
    try {
        // Clearing the memory cache and skipping both caches makes a file rewritten at the same
        // path show its new content; any exception from the load is swallowed.
        Glide.get(context).clearMemory()
        Glide.with(context)
            .load(imageFilePath)
            .thumbnail()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .into(this)
    } catch (ex: Exception) {
    }
}

@BindingAdapter("app:orgName")
fun TextView.setText(orgKey: String) {
    // An empty key or the public Brisaria key, in any case, falls back to the signed-in user's
    // name.
    if (orgKey.isNotEmpty() && !MAPOrganization.PublicBrisaria.key.equals(orgKey, true)) {
        this.text =
            Utils.getOrganizationNameByKey(BrisariaApplication.getAppContext(), orgKey)
    } else {
        this.text =
            BrisariaAccountManager.getInstance()
                .getUsername(BrisariaApplication.getAppContext())
    }
}

@BindingAdapter("app:orgAvatar")
fun CircleImageView.setOrgAvatar(orgKey: String) {
    // The same rule as for orgName picks the avatar: the organization's avatar for a real key,
    // else the avatar URL built from the signed-in user's UUID.
    val avatar: String = if (orgKey.isNotEmpty() && !MAPOrganization.PublicBrisaria.key.equals(orgKey, true)) {
        Utils.getOrganizationAvatarByKey(BrisariaApplication.getAppContext(), orgKey)
    } else {
        Utils.getAvatarUrlForUserKey(BrisariaAccountManager.getInstance().getUserUUID(BrisariaApplication.getAppContext()))
    }

    Glide.with(context)
        .load(avatar)
        .into(this)
}
