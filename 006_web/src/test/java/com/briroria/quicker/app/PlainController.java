/*
 * Exposes four POST endpoints under /plain whose access is set only by Permission annotations: the
 * class-level roles = "admin" guards admin, while denied and open replace it with isDenied and
 * isPublic. admin and echo also carry AccessRecord, so each call to them yields an access record
 * that RequestHandlingTest reads back.
 */
package com.briroria.quicker.app;

import com.briroria.quicker.base.Permission;
import com.briroria.quicker.base.web.RestResultStatus;
import com.briroria.quicker.domain.web.RestResult;
import com.briroria.quicker.web.annotations.AccessRecord;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A plain Spring controller whose @Permission is checked by SessionInterceptor through PermissionUtils.
 */
@RestController
@RequestMapping("/plain")
@Permission(roles = "admin")
public class PlainController {

    /**
     * Reached only with the admin role from the class annotation; returns the body's name value as
     * data, e.g. {"name":"recorded"} gives data "recorded", and a body without name gives null
     * data.
     */
    @PostMapping("/admin")
    @AccessRecord(type = "plain", value = "admin only")
    public RestResult<Object> admin(@RequestBody Map<String, Object> body) {
        return new RestResult<>(RestResultStatus.Success, body.get("name"));
    }

    @PostMapping("/denied")
    @Permission(isDenied = true)
    public RestResult<Object> denied() {
        return new RestResult<>(RestResultStatus.Success);
    }

    @PostMapping("/echo")
    @Permission(isPublic = true)
    @AccessRecord(type = "plain", value = "echo")
    public void echo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Copies only the first line of the raw body into the response without a RestResult, so
        // the recorded response body is the plain text sent, e.g. "echoed".
        response.getWriter().print(request.getReader().readLine());
    }

    @PostMapping("/open")
    @Permission(isPublic = true)
    public RestResult<Object> open() {
        return new RestResult<>(RestResultStatus.Success);
    }
}
