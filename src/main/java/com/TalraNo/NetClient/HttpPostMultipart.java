/*
 * DESCRIBES A MULTIPART/FORM-DATA POST WHOSE BODY IS SENT THROUGH THE CLIENT'S MULTIPART CALL, NOT
 * AS ONE BYTE ARRAY. THE CONSTRUCTOR PICKS A RANDOM BOUNDARY. IT BUILDS ONE HEADER STRING PER FILE
 * AND ONE HEADER-PLUS-VALUE STRING PER PLAIN PARAMETER, KEYED BY PART NAME, PLUS THE CLOSING
 * DELIMITER. FILE PARTS CARRY ONLY HEADERS, SO THE FILE BYTES ARE NOT IN THESE STRINGS.
 */
package com.TalraNo.NetClient;

import com.TalraNo.Common.Utils;
import com.turbomanage.httpclient.HttpMethod;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.ParameterMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class HttpPostMultipart extends HttpRequest {

	private final String ending;
	private HashMap<String, String> contentParts;
	private ParameterMap params;
	private ParameterMap files;

	public HttpPostMultipart(String url, ParameterMap params, ParameterMap files) {
		// PASSES NULL PARAMS TO THE BASE CLASS. PARAMETERS TRAVEL ONLY IN THE PARTS, AND THE PATH
		// IS SET TO THE RAW URL.
		super(url, null);
		httpMethod = HttpMethod.POST;
		this.path = url;
		this.params = params;
		this.files = files;
		String boundary = UUID.randomUUID().toString();
		contentType = "multipart/form-data; boundary=" + boundary;
		contentParts = new HashMap<>();
		StringBuilder builder;
		String file, name, contentPart;
		// FILE PARTS: HEADERS ONLY, FILE CONTENT IS WRITTEN SEPARATELY
		for (Map.Entry<String, String> entry : files.entrySet()) {
			builder = new StringBuilder();
			file = entry.getValue();
			name = entry.getKey();
			File myFile = new File(file);
			// ONLY THE FIRST PART BUILT LEAVES OUT THE LEADING NEWLINE. LATER PARTS START WITH
			// ONE, SO EACH DELIMITER STARTS ON ITS OWN LINE. FOR EXAMPLE, WITH ONE FILE AND ONE
			// PARAM AND BOUNDARY B, THE FILE HEADER STARTS "--B" AND THE PARAM PART STARTS WITH A
			// NEWLINE, THEN "--B".
			if (contentParts.size() == 0) {
				builder.append("--").append(boundary).append("\n");
			} else {
				builder.append("\n--").append(boundary).append("\n");
			}
			builder.append("Content-Disposition: form-data; name=\"").append(name).append("\"; filename=\"").append(myFile.getName()).append("\"\n");
			// THE MIME TYPE COMES FROM UTILS.GETMIMETYPE ON THE ABSOLUTE PATH. THE DOUBLE NEWLINE
			// ENDS THE PART HEADERS.
			builder.append("Content-Type: ").append(Utils.getMimeType(myFile.getAbsolutePath())).append("\n\n");
			contentPart = builder.toString();
			contentParts.put(name, contentPart);
		}
		// PLAIN PARAMETER PARTS
		for (Map.Entry<String, String> entry : params.entrySet()) {
			builder = new StringBuilder();
			name = entry.getKey();
			if (contentParts.size() == 0) {
				builder.append("--").append(boundary).append("\n");
			} else {
				builder.append("\n--").append(boundary).append("\n");
			}
			builder.append("Content-Disposition: form-data; name=\"").append(name).append("\"\n\n");
			builder.append(entry.getValue());
			contentPart = builder.toString();
			contentParts.put(name, contentPart);
		}
		// CLOSING DELIMITER: THE BOUNDARY WITH A TRAILING DOUBLE DASH, ON A NEW LINE.
		ending = "\n--" + boundary + "--";
	}

	public HashMap<String, String> getContentParts() {
		return contentParts;
	}

	public ParameterMap getParams() {
		return params;
	}

	public ParameterMap getFiles() {
		return files;
	}

	public String getEnding() {
		return ending;
	}

	@Override
	public byte[] getContent() {
		// THIS TYPE HAS NO SINGLE BYTE-ARRAY BODY. HTTPCLIENTSERVICE SENDS IT THROUGH
		// EXECUTEMULTIPART, NOT EXECUTE.
		throw new RuntimeException("Invoking getContent() of HttpPostMultipart forbidden.");
	}
}
