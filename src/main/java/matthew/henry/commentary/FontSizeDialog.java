/*
 * Shows a dialog that previews the first verse from BibleDatabase at a font size picked on a seek
 * bar, saves that size, and reopens BreachMountains at the reading position passed in. The seek
 * bar and the OK button share one SharedPreferences.Editor. Sliding only puts sizes into it, and
 * OK applies them, so Cancel discards the choice. The cursor and database are released before
 * showFontDialog returns, after their text has been copied into the views.
 */
package matthew.henry.commentary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class FontSizeDialog {

	private Context context;
	SeekBar fontSeekBar;
	private final AppHelper settings = AppHelper.INSTANCE;
	private TextView textView;
	private TextView numberView;

	public FontSizeDialog(Context context){
		this.context = context;
	}

	public void showFontDialog(final int verse, final int book, final int chapter, final int chapterCount, final String bookName, final int daily){


		BibleDatabase mDbHelper = new BibleDatabase(context);
		mDbHelper.open();

		String textoFirst;
		String numero;
		Cursor firstVerse = mDbHelper.getFirstVerse();

		final SharedPreferences.Editor prefsEditor = settings.getPreferences(context).edit();

		final Dialog dialog = new Dialog(context);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);

		RelativeLayout dialogLayout = (RelativeLayout) LayoutInflater.from(context).inflate(
				R.layout.reproached_between, null);

		// The minimum height is 4000 divided by scaledDensity, so a scaledDensity of 2.0 gives
		// 2000 pixels.
		int minHeight = (int) (4000 / context.getResources().getDisplayMetrics().scaledDensity);
		dialogLayout.setMinimumHeight(minHeight);

		numberView = dialogLayout.findViewById(R.id.ver_numero_font);
		textView = dialogLayout.findViewById(R.id.ver_texto_font);
		Button buttonOk = dialogLayout.findViewById(R.id.ok);
		Button buttonCancel = dialogLayout.findViewById(R.id.cancel);

		// Both columns are copied out of the cursor here because the cursor is closed at the end
		// of this method, before any listener can fire.
		textoFirst = firstVerse.getString(firstVerse.getColumnIndex("texto"));
		textoFirst = settings.formatText(textoFirst, settings.getFontName(context));
		textView.setText(textoFirst);
		numero = firstVerse.getString(firstVerse.getColumnIndex("numero"));
		numberView.setText(numero);

		dialog.setContentView(dialogLayout);
		dialog.show();

		fontSeekBar = dialogLayout.findViewById(R.id.fontSeekBar);
		fontSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				// Progress maps to a size of 16 + 4 × progress, so progress 0 gives 16 and
				// progress 3 gives 28. The verse number is always two units larger, for example
				// 30. The value is only staged in the editor here.
				prefsEditor.putInt("fontSize", 16+(progress*4));
				textView.setTextSize(16+(progress*4));
				numberView.setTextSize(16+(progress*4)+2);

			}
		});

		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Writes the last fontSize staged by the seek bar. Without this call the choice
				// would not be saved.
				prefsEditor.apply();
				dialog.dismiss();

				// Restarts the reading screen with the same verse, book, chapter, chapter count,
				// book name and daily extras, so it opens at the position shown before the dialog.
				Intent intent = new Intent(context, BreachMountains.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("Ver", verse);
				intent.putExtra("Book", book);
				intent.putExtra("Chap", chapter);
				intent.putExtra("ChapQuant", chapterCount);
				intent.putExtra("BookName", bookName);
				intent.putExtra("Daily",daily);
				context.startActivity(intent);
				((Activity) context).overridePendingTransition(0, 0);
				return;
			}

		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Only dismisses, so the sizes staged in prefsEditor are never applied.
				dialog.dismiss();
				return;
			}
		});
		// The listeners still work after this because they use only the views and the editor.
		firstVerse.close();
		mDbHelper.release();

	}
}
