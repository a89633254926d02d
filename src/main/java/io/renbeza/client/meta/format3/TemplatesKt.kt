package io.renbeza.client.meta.format3
