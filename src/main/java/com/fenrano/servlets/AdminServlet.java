/*
 * Handles GET on the admin page by putting the application version text and the stored settings on
 * the request as attributes, then forwarding to the admin template that renders them.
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

@WebServlet("/admin")
public class AdminServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		// The version file is read only when no earlier filter or forward has already set the
		// attribute, so an existing value is kept.
		if (request.getAttribute("canvasVersion") == null) {
			request.setAttribute("canvasVersion", FileUtils.readFileToString(new File(request.getServletContext().getRealPath("/assets/VERSION.txt"))));
		}

		request.setAttribute("settings", AppSetting.open(request.getServletContext()));

		request.getRequestDispatcher("/system/admin.ftl").forward(request, response);
	}

	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) {
	}
}
