/*
 * Passes the preview request to TargetTablePreview with the current actor and converts the
 * service's result into its view.
 */
package com.torneren.tdp.provisioner.app.api;

import com.torneren.tdp.provisioner.app.service.TargetTablePreview;

import org.springframework.web.bind.annotation.RestController;

@RestController
class TargetTablesController implements TargetTablesApi {

    private final TargetTablePreview preview;

    TargetTablesController(TargetTablePreview preview) {
        this.preview = preview;
    }

    @Override
    public Views.TargetTablesPreview previewTargetTables(Views.TargetTablesRequest request) {
        return Views.TargetTablesPreview.of(preview.preview(request.planVersionId(),
                request.sourceConnectionId(), request.targetConnectionId(), Actors.current()));
    }
}
