/*
 * Collects the text, language pair, user agent, optional session parameters and a listener. On
 * execute it starts one translation task chosen by strategy, passing the listener to it, and
 * returns at once without waiting for the task.
 */
package ru.solranor.apktoom.util.translate;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class TranslateRunner {
	
	private Context context;

	private String userAgent;

	private String sourceText;

	private String sourceLang;

	private String targetLang;

	private int strategy;

	private int mode;

	private Map<String, String> params;

	private TranslateListener listener;


	public TranslateRunner(Context context, String text, String from, String to) {
		this.context = context;
		// mode is handed on only by strategy 1, as the task's request number; params are handed on
		// only by strategies 1 and 3.
		mode = 1;
		sourceText = text;
		sourceLang = from;
		targetLang = to;
		userAgent = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.119 Mobile Safari/537.36 Apktool_M_Default";
		// Strategy 0 is the default task.
		strategy = 0;
		params = new HashMap<>();
	}


	public void execute() {
		// Values other than 0 to 3 start no task.
		switch (strategy) {
			case 0:
				TranslateTask2 translator = new TranslateTask2(context, sourceLang, targetLang, sourceText, userAgent, listener);
				translator.execute(new String[0]);
				break;
			case 1:
				BingTranslateTask task = new BingTranslateTask(context, sourceLang, targetLang, sourceText, userAgent, listener);
				task.setRequestNumber(mode);
				task.setParams(params);
				task.execute(new String[0]);
				break;
			case 2:
				TranslateTask translator2 = new TranslateTask(context, sourceLang, targetLang, sourceText, userAgent, listener);
				translator2.execute(new String[0]);
				break;
			case 3:
				ParamTranslateTask paramTask = new ParamTranslateTask(context, sourceLang, targetLang, sourceText, userAgent, listener);
				paramTask.setParams(params);
				paramTask.execute(new String[0]);
				break;
		}
	}


	public void setStrategy(int strategy) {
		this.strategy = strategy;
	}


	public void setUserAgent(String ua) {
		// A null agent is ignored, keeping the built-in default string.
		if (ua != null) userAgent = ua;
	}


	public void setParams(Map<String, String> params) {
		// The map is stored as given, and execute passes this same reference to the task.
		this.params = params;
	}


	/**
	 * The listener is handed to the task as is, so set it before calling execute.
	 */
	public void setListener(TranslateListener listener) {
		this.listener = listener;
	}


	public void setMode(int mode) {
		this.mode = mode;
	}


	public interface TranslateListener {

		public void onSuccess(String result);

		public void onFailure(String err);

		public void onCancelled();
	}
}
