/*
 * Reads the evidence signing keys from RunEvidenceService and maps each one into a public view
 * record.
 */
package com.torneren.tdp.provisioner.app.api;

import com.torneren.tdp.provisioner.app.service.RunEvidenceService;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.web.bind.annotation.RestController;

/**
 * Registered only when the application runs as a web application.
 */
@RestController
@ConditionalOnWebApplication
class EvidenceKeysController implements EvidenceKeysApi {
	private final RunEvidenceService evidence;

	EvidenceKeysController(RunEvidenceService evidence) {
		this.evidence = evidence;
	}

	@Override
	public List<Views.EvidenceKey> listEvidenceKeys() {
		// Every key is labelled with the fixed issuer text "provisioner" and keeps its validity
		// start and retirement time.
		return evidence.keys().stream()
				.map(k -> new Views.EvidenceKey(k.getKeyId(), "provisioner", k.getPublicKey(), k.getValidFrom(),
						k.getRetiredAt()))
				.toList();
	}
}
