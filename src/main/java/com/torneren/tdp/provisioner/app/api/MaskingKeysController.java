/*
 * Implements the masking key and algorithm endpoints. Key operations go to the masking key
 * service, and the catalog listing comes from the algorithm catalog. Results are turned into
 * response views through the Views factory methods. Key changes take the calling actor from the
 * current request context.
 */
package com.torneren.tdp.provisioner.app.api;

import com.torneren.tdp.provisioner.app.service.MaskingKeyService;
import com.torneren.tdp.provisioner.core.masking.AlgorithmCatalog;

import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;

@RestController
class MaskingKeysController implements MaskingKeysApi {

    private final MaskingKeyService keys;
    private final AlgorithmCatalog catalog;

    MaskingKeysController(MaskingKeyService keys, AlgorithmCatalog catalog) {
        this.keys = keys;
        this.catalog = catalog;
    }

    @Override
    public List<Views.MaskingKey> listMaskingKeys() {
        return keys.list().stream().map(Views.MaskingKey::of).toList();
    }

    @Override
    public Views.MaskingKeyDefault maskingKeyDefault() {
        return new Views.MaskingKeyDefault(keys.defaultAvailable());
    }

    @Override
    public ResponseEntity<Views.MaskingKey> createMaskingKey(Views.CreateMaskingKey request) {
        // The current actor goes to the service along with the name and secret reference, and the
        // created version is answered with status 201.
        var created = keys.add(request.name(), request.secretRef(), Actors.current());
        return ResponseEntity.status(HttpStatus.CREATED).body(Views.MaskingKey.of(created));
    }

    @Override
    public Views.MaskingKey retireMaskingKey(UUID keyId) {
        // Any failure from the service, such as an unknown ID, propagates to the shared error
        // handling.
        return Views.MaskingKey.of(keys.retire(keyId, Actors.current()));
    }

    @Override
    public List<Views.Algorithm> listAlgorithms() {
        // Every catalog entry is mapped one to one, in the order the catalog returns them.
        return catalog.all().stream().map(Views.Algorithm::of).toList();
    }
}
