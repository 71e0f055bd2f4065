/*
 * Serves the main page: it sets the application version text and the current settings as request
 * attributes, then forwards to the system index template that renders them.
 */
package com.fenrano.servlets;

import com.fenrano.rest.api.pojo.AppSetting;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

@WebServlet("/index")
public class IndexServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The version file is read only when no earlier step in this request has already set the
		// attribute.
		if (request.getAttribute("canvasVersion") == null) {
			request.setAttribute("canvasVersion", FileUtils
					.readFileToString(new File(request.getServletContext().getRealPath("/assets/VERSION.txt"))));
		}

		request.setAttribute("settings", AppSetting.open(request.getServletContext()));

		request.getRequestDispatcher("/system/index.ftl").forward(request, response);
	}

	/**
	 * The empty body replaces the default 405 answer, so a POST gets an empty response.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
	}

}
