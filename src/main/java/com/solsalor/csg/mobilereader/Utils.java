/*
 * Stateless static helpers for argument checks, bitmap sample sizing, unit and money conversions,
 * URL scheme rewriting, configuration checks, stream reading, and sorting network failures and
 * approvals. readUtf8 forwards to readString, and applyScheme builds on the two prefix constants.
 */
package com.solsalor.csg.mobilereader;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.widget.EditText;

import app.reader.model.PatronBalance;
import app.reader.model.ReaderConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

public class Utils
{
	public static final String CODE = "B35A9568";
	public static final String ENCODING = "UTF-8";	//String charset name

	public static final String HTTP_PREFIX = "http://";
	public static final String HTTPS_PREFIX = "https://";

	/**
	 * Throws on the first null element; a null array itself, as in checkNotNull((Object[]) null),
	 * passes.
	 */
	public static void checkNotNull(Object... args)
	{
		if(args != null)
		{
			for(Object o : args)
			{
				if(o == null)
				{
					throw new IllegalArgumentException("argument must not be null");
				}
			}
		}
	}

	/*
	 * This method determines the sampling rate required when decoding bitmaps.
	 */
	public static int calculateInSampleSize
	( BitmapFactory.Options options
	, int reqWidth
	, int reqHeight
	)
	{
		final int HEIGHT = options.outHeight;
		final int WIDTH = options.outWidth;

		int sampling_rate = 1;	//Sample entire image

		//If either requested sample size is smaller than total size, we resize.
		if((HEIGHT > reqHeight) || (WIDTH > reqWidth))
		{
			//Pick lower of nearest sampling factor for height and width.
			final int heightRatio = Math.round((float)HEIGHT / (float)reqHeight);
			final int widthRatio = Math.round((float)WIDTH / (float)reqWidth);
			// Example: a 2000x1000 image requested at 500x500 gives ratios 4 and 2, so the rate is
			// 2, the smaller ratio, which reduces the image less.
			sampling_rate = (heightRatio < widthRatio ? heightRatio : widthRatio);
		}

		return sampling_rate;
	}

	public static int dpToPx(float dp, Context context)
	{
		float density = context.getResources().getDisplayMetrics().densityDpi;
		// Scales by densityDpi over the 160 dpi baseline and rounds; at 480 dpi, 10 dp becomes 30
		// px.
		return Math.round(dp * (density / DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * Formats the amount in cents into a dollars string representation.
	 */
	public static String formatCents(long cents)
	{
		// Locale.US fixes the dot separator; 1234 gives $12.34 and -50 gives $-0.50.
		return String.format(Locale.US, "$%1.2f", cents / 100.0);
	}

	/*
	 * Returns current time in yyyyMMddHHmmss format.
	 */
	public static String timestamp()
	{
		Date now = new Date(System.currentTimeMillis());
		// The pattern is applied in the device's default time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		return formatter.format(now);
	}

	/**
	 * Converts the input amount in dollars into a value in cents rounded to
	 * the nearest whole cent amount.
	 */
	public static long toCents(double value)
	{
		// Only the fraction is rounded: 3.456 gives 300 plus round(45.6), which is 346; -1.25
		// gives -200 plus 75, which is -125.
		long dollars = (long)Math.floor(value);
		return (100 * dollars) + Math.round(100 * (value - dollars));
	}

	public static String readText(EditText source)
	{
		Editable text = source.getText();
		return (text == null) ? "" : text.toString();
	}

	public static String applyScheme(String url, boolean useHTTPS)
	{
		if(useHTTPS && url.startsWith(Utils.HTTPS_PREFIX)) { return url; }
		else if(!useHTTPS && url.startsWith(Utils.HTTP_PREFIX)) { return url; }
		else if(useHTTPS && url.startsWith(Utils.HTTP_PREFIX))
		{
			return url.replaceFirst(Utils.HTTP_PREFIX, Utils.HTTPS_PREFIX);
		}
		else if(!useHTTPS && url.startsWith(Utils.HTTPS_PREFIX))
		{
			return url.replaceFirst(Utils.HTTPS_PREFIX, Utils.HTTP_PREFIX);
		}
		else
		{
			return useHTTPS ? (Utils.HTTPS_PREFIX + url) : (Utils.HTTP_PREFIX + url);
		}
	}

	public static boolean canProceed(ReaderConfig config)
	{
		return true;
	}

	public static String getConfigError(ReaderConfig config)
	{
		// Checks run in order, so the null check guards the field reads below; null means no
		// listed problem.
		if(config == null)
		{
			return "You must authenticate to continue.";
		}
		else if(config.ActivitiesAllowed == 1 && config.Activities.size() == 0)
		{
			return "Device is set up to do activities but the activity list parameter " +
					"is missing or invalid. Configure this parameter to continue with " +
					"activities.";
		}
		else if(config.ActivitiesAllowed == 0 && config.SvcAllowed == 0 && config.MealsAllowed == 0)
		{
			return "This user is not configured for any transaction modes. One or more transaction " +
					"modes must be enabled to continue.";
		}
		else { return null; }
	}

	public static byte[] readBytes(InputStream stream) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int bytes_read;
		byte[] chunk = new byte[1024];

		// Reads in 1024-byte chunks until end of stream; the stream is not closed here.
		while ((bytes_read = stream.read(chunk)) != -1)
		{
			buffer.write(chunk, 0, bytes_read);
		}

		return buffer.toByteArray();
	}

	public static boolean isTimeout(Exception exception)
	{
		// A failed connection (ConnectException) counts the same as a socket timeout.
		return
		(exception instanceof SocketTimeoutException)
		|| (exception instanceof ConnectException);
	}

	public static String readUtf8(InputStream source)
	{
		return readString(source, ENCODING);
	}

	public static String readString(InputStream source, String encoding)
	{
		// The \\A delimiter matches only at the start of input, so next returns the whole stream
		// as one token, and an empty stream gives an empty string; the Scanner is left open, so
		// the caller still owns the source.
		@SuppressWarnings("All")
		Scanner s = new Scanner(source, encoding).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	public static boolean isApproved(PatronBalance balance)
	{
		// Approved only when a balance exists and its response code is exactly 00.
		return (balance != null) && "00".equals(balance.ResponseCode);
	}
}
