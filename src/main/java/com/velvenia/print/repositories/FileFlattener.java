/*
 * Posts a PDF, with an options part asking for extended compatibility, as a multipart form to the
 * preprocessing URI from Environment, and returns the response bytes. The URL is resolved once at
 * construction, and each call builds a fresh request through httpAuthorization. A non-success
 * status or an IOException becomes a FileFlattenerException. A success logs size, elapsed time and
 * throughput.
 */
package com.velvenia.print.repositories;

import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.environment.Environment;
import com.velvenia.json.Json;
import com.velvenia.logging.Log;
import com.velvenia.print.exception.FileFlattenerException;
import com.velvenia.utils.HttpAuthorization;
import com.velvenia.utils.HttpUtils;
import com.velvenia.utils.json.JsonKeyValuePair;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.ByteString;

@Singleton
public class FileFlattener {
	/**
	 * One client serves every call, and the one-minute read timeout bounds how long a slow flatten
	 * can stall.
	 */
	private final OkHttpClient client = new OkHttpClient().newBuilder()
			.readTimeout(Duration.ofMinutes(1))
			.build();

	private final HttpAuthorization httpAuthorization;
	private final URL url;

	@Inject public FileFlattener(HttpAuthorization httpAuthorization) {
		this.httpAuthorization = httpAuthorization;

		try {
			// A malformed configured URI fails construction with an unchecked exception, so the
			// failure shows at injection rather than on a later call.
			this.url = Environment.PREPROCESS_URI.toURL();
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	public ByteString process(ByteString fileContent) {
		Instant start = Instant.now();

		JsonObject options = Json.builder()
				.append("extendedCompatibility", true)
				.build();

		RequestBody jsonBody = RequestBody.create(options.toString(),
				MediaType.get("application/json"));

		RequestBody fileBody = RequestBody.create(fileContent.toByteArray(),
				MediaType.get("application/pdf"));

		// The options part gets a hand-built Content-Disposition, so it carries a field name but
		// no filename, unlike the file part.
		MultipartBody requestBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("file", "file.pdf", fileBody)
				.addPart(Headers.of("Content-Disposition", "form-data; name=\"options\""),
						jsonBody)
				.build();

		Request request = httpAuthorization.buildRequest(url).newBuilder()
				.post(requestBody)
				.build();

		try {
			Response response = client.newCall(request).execute();
			ResponseBody body = HttpUtils.getBody(response);

			if (! response.isSuccessful()) {
				// The message holds the response summary and the whole error body read as text.
				throw new FileFlattenerException(String.format(
						"Got error flattening file: %s%n%s",
						response, body.string()));
			}

			ByteString bodyByteString = ByteString.of(body.bytes());

			Duration duration = Duration.between(start, Instant.now());
			// Nanoseconds to seconds, for example 1,500,000,000 ns gives 1.5.
			double seconds = duration.toNanos() / Math.pow(10, 9);

			// Throughput is eight times the byte count over seconds, for example 1,000,000 bytes
			// in 2 s logs 4,000,000 bits per second.
			Log.info("file_flattened",
				JsonKeyValuePair.kv("sizeBytes", bodyByteString.size()),
				JsonKeyValuePair.kv("timeSeconds", seconds),
				JsonKeyValuePair.kv("bitsPerSecond", 8 * bodyByteString.size() / seconds));

			return bodyByteString;
		} catch (IOException e) {
			throw new FileFlattenerException(e);
		}
	}
}
