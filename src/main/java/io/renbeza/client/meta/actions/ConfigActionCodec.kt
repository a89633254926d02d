/*
 * Translates configuration actions to and from PersistableBundle payloads for the client's message
 * protocol. toPayloadDefaults builds the outgoing bundle: encodeActionInfo writes the action's own
 * arguments, then a message-specific encoder adds keys chosen by the message id and the model.
 * toPayload runs the other way: it picks a parser by message id and otherwise falls back to
 * decodeArgs, which decodes by action type. The encoders change only the shared root bundle. The
 * parsers build stores, store lists, keys and login states, and they throw BundleException or a
 * raised failure when input cannot be used.
 */
package io.renbeza.client.meta.actions

import io.renbeza.client.config.reference
import android.os.PersistableBundle
import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyType
import io.renbeza.client.Tier
import io.renbeza.client.config.ConfigAction
import io.renbeza.client.config.ConfigureAtRenbeza
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.GetCapabilities
import io.renbeza.client.config.GetRuntime
import io.renbeza.client.config.GetRenbezaKey
import io.renbeza.client.config.GetStore
import io.renbeza.client.config.GetStores
import io.renbeza.client.config.LaunchRenbeza
import io.renbeza.client.config.LoginAtRenbeza
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.config.ReleaseRenbeza
import io.renbeza.client.config.StoreReference
import io.renbeza.client.config.StoreReferenceType
import io.renbeza.client.domain.AcquirerStore
import io.renbeza.client.domain.EncryptedPassword
import io.renbeza.client.domain.LateEncryptedPassword
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.UsernamePassword
import io.renbeza.client.meta.bundle.ActionMarshaller
import io.renbeza.client.meta.bundle.newEmptyList
import io.renbeza.client.meta.bundle.storeOf
import io.renbeza.client.meta.bundle.ConstantRegistry
import io.renbeza.client.meta.bundle.protocol20
import io.renbeza.client.meta.bundle.ClientComponents
import io.renbeza.client.meta.bundle3.BundleException
import io.renbeza.client.meta.bundle3.ChunkedList2
import io.renbeza.client.meta.bundle3.Completeness
import io.renbeza.client.meta.bundle3.MessageId
import io.renbeza.client.meta.bundle3.MessageRecord
import io.renbeza.client.meta.bundle3.ProtocolVersion
import io.renbeza.client.meta.bundle3.VolumeSize
import io.renbeza.client.meta.bundle3.getNestedBundle
import io.renbeza.client.meta.bundle3.getRequired
import io.renbeza.client.meta.bundle3.getValue
import io.renbeza.client.meta.bundle3.pack
import io.renbeza.client.meta.bundle3.putNamedValue
import io.renbeza.client.meta.bundle3.putNestedBundle
import io.renbeza.client.meta.bundle3.putValue
import io.renbeza.client.meta.bundle3.requestIdString
import io.renbeza.client.meta.bundle3.write as toBundle
import io.renbeza.client.meta.dispatch.ActionArguments
import io.renbeza.client.meta.dispatch.ActionDescriptor
import io.renbeza.client.meta.dispatch.Failures2
import io.renbeza.client.meta.dispatch.FailureImpl
import io.renbeza.client.meta.dispatch.RsaKey
import io.renbeza.client.meta.dispatch.RenbezaCapabilities
import io.renbeza.client.meta.dispatch.RenbezaClient
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.activity.PageSettings as MessageIds
import io.renbeza.client.meta.protocol.keys.Keys
import io.renbeza.client.meta.protocol.keys.Records
import io.renbeza.client.meta.terminal.AcquirerTerminalBase
import io.renbeza.client.meta.terminal.DefaultAcquirerStore
import io.renbeza.client.meta.terminal.ActionCarrier
import io.renbeza.client.meta.util.copyAndWipeChars
import io.renbeza.client.meta.util.copyAndWipeInts

import java.util.ArrayList

/**
 * Marshaller for every ConfigAction subtype. It keeps no state of its own beyond the client and
 * the optional logger, so calls can run in any order.
 */
internal class ConfigActionCodec(override val client: RenbezaClient, override val log: Logger2?) : ActionMarshaller<ConfigAction<*>>{

	override val index = 0x14

	/**
	 * Read from the client manager on each access and never cached, so it reflects the current
	 * capabilities and can be null.
	 */
	val capabilities: RenbezaCapabilities?
		get() {
			return client.clientManager.renbezaCapabilities()
		}

	/**
	 * Message ids are checked first, and only when none matches does decoding depend on the action
	 * type. PAGE_FROM_O with a null ok is not matched here and falls through to decodeArgs.
	 */
	override fun toPayload(
			mid: MessageId?,
			record: MessageRecord?,
			action: ConfigAction<*>,
			root: PersistableBundle?,
			ok: FailureImpl?,
			error: PersistableBundle?,
			p: ProtocolVersion
	): Any? = when {

		mid == MessageIds.PAGE_FROM_K    -> if (root != null) root.getValue<String>(Records.Entry.REQUEST_ID) else null

		// Produces a Pair with the login state first and the key second. parseKey throws on an
		// empty root, whereas parseLoginState only falls back to a default.
		mid == MessageIds.ERROR_3100     -> parseLoginState(root, p) to parseKey(root, p)
		mid == MessageIds.ERROR_1100     -> parseStoreList(root, p, record?.compatibility)
		mid == MessageIds.ERROR_1200     -> storeOf(root, p, log)

		// A non-null failure takes precedence over the payload. With neither a failure nor a root,
		// the result is null.
		mid == MessageIds.PAGE_FROM_N    -> if (ok != null) ok else if (root != null) root.getValue<Any>(Keys.VALUE) else null
		mid == MessageIds.PAGE_FROM_O && ok != null -> ok

		else            -> decodeArgs(action, record, p, root)
	}

	/**
	 * Null or empty input throws. A missing required field is wrapped with its cause. If
	 * capabilities are absent or their descriptor is not an ActionDescriptor, no key is built and
	 * a cause-less BundleException is thrown.
	 */
	fun parseKey(root: PersistableBundle?, p: ProtocolVersion): RenbezaKey {
		if (root == null || root.isEmpty()) {
			throw BundleException(p, root, null, null)
		}
		val key = try {
			(capabilities?.descriptor as? ActionDescriptor)?.let { descriptor ->
				RsaKey(
						ConstantRegistry.resolve(RenbezaKeyType::class.java, root.getRequired<String>(Keys.RenbezaKeys.TYPE, p)),
						root.getRequired<String>(Keys.RenbezaKeys.NAME, p),
						descriptor,
						root.getRequired<Number>(Keys.RenbezaKeys.EXPIRES, p).toLong(),
						root.getRequired<ByteArray>(Keys.RenbezaKeys.BYTES, p)
				)
			}
		} catch (e: Throwable) {
			throw BundleException(p, root, null, e)
		}
		return key ?: throw BundleException(p, root, null, null)
	}

	/**
	 * Never returns null and never throws; all bad input ends up as a state.
	 */
	fun parseLoginState(root: PersistableBundle?, p: ProtocolVersion): LoginRenbeza.State {
		val log = this.log
		val state = if (root == null || root.isEmpty()) {
			null
		} else {
			try {
				// The comparison uses boxed equality, so only an Int matches. For example, the Int
				// 2 gives RENBEZA_LOCKED, while the Long 2L, the String "2" or a null value all
				// give INCOMPLETE.
				when (root.getValue<Any>(Keys.VALUE)) {
					0                 -> LoginRenbeza.State.ENTER_CREDENTIALS
					1                 -> LoginRenbeza.State.INVALID_CREDENTIALS
					2                 -> LoginRenbeza.State.RENBEZA_LOCKED
					else              -> LoginRenbeza.State.INCOMPLETE
				}
			} catch (e: Throwable) {
				// The error is logged at level 6 with the root and the exception, and parsing then
				// falls back to ENTER_CREDENTIALS instead of failing.
				log?.log(
						6,
						e,
						"__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
						*arrayOf<Any?>(root, e)
				)
				null
			}
		}
		// A null or empty root and a failed read both end up as ENTER_CREDENTIALS.
		return state ?: LoginRenbeza.State.ENTER_CREDENTIALS
	}

	fun parseStoreList(root: PersistableBundle?, p: ProtocolVersion, compatibility: Completeness?): List<Store> {
		val log = this.log
		val list: List<Store>? = if (root == null) {
			null
		} else {
			// "s" holds the number of entries; without it every entry of the bundle counts
			val size = root.getValue("s", Int::class.java) ?: root.size()
			// Chunk metadata is only read when a count is present; otherwise the list is treated
			// as unchunked.
			val count = root.getValue<Int>(Keys.Chunk.COUNT)
			val chunk: ChunkedList2.Chunk? = if (count == null) null else {
				val offset = root.getValue<Int>(Keys.Chunk.INDEX) ?: 0
				val total = root.getValue<Int>(Keys.Chunk.TOTAL)
				// Without an explicit flag, the chunk is last when the offset has reached the
				// total. For example, offset 3 with total 3 gives true, and a missing total gives
				// false.
				val last = root.getValue<Boolean>(Keys.Chunk.LAST) ?: (total != null && offset >= total)
				val flag = root.getValue<Boolean>(Keys.Chunk.FLAG) ?: false
				val more = root.getValue<Boolean>(Keys.Chunk.MORE) ?: true
				// The number is used as an ordinal into VolumeSize. Any value out of range, such
				// as -1 or one past the end, becomes null instead of failing the list.
				val volume = root.getValue<Int>(Keys.Chunk.SIZE)?.let {
					try {
						VolumeSize.values()[it]
					} catch (e: Exception) {
						null
					}
				}
				ChunkedList2.Chunk(count, offset, total, flag, last, volume, more)
			}
			val stores = ArrayList<Store>(size)
			var failed = 0
			// Entries are read under keys 0 to size-1. A null result from storeOf is dropped
			// silently and is not counted as a failure.
			for (index in 0 until size) {
				try {
					val store = storeOf(root.getNestedBundle(index), p, this.log)
					if (store != null) {
						stores.add(store)
					}
				} catch (e: Throwable) {
					// Under FULL compatibility the first bad entry aborts the whole list, and its
					// index is reported as "[index]". Otherwise it is counted, logged at level 5
					// and skipped.
					if (compatibility == Completeness.FULL) {
						throw BundleException(p, root, "[$index]", e)
					}
					failed++
					log?.log(
							5,
							e,
							"__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__25bbf738d27a24bfe921d9858905d923__%d__9324f0986411cc70db9762d1e8dc6a3f__%s",
							*arrayOf<Any?>(root, index, e)
					)
				}
			}
			// Without chunk data, an empty result collapses to newEmptyList(). A chunked
			// result is kept even when empty, so the chunk position survives.
			val result: List<Store>? = if (chunk == null) {
				if (stores.isEmpty()) null else stores
			} else {
				// For a chunked result, the number of skipped entries is stored on the chunk.
				chunk.depth = failed
				ChunkedList2(stores, chunk)
			}
			// A summary is logged at level 6 only when at least one entry failed. It names the
			// chunk or, without one, the size used for the loop.
			if (log != null && failed > 0 && log.isLoggable(6)) {
				val event = log.toLogMessage(
						"__bc34042c0c611ec4eb7ce33478d3748de8211ed98095282383fe91fb3459cddb6743e11c19235cab2c111f688ed27569__%d__f221112cc6cd2a0942615ce84c754508__%s",
						*arrayOf<Any?>(failed, chunk ?: size)
				)
				if (event != null) {
					log.log(log.tag, 6, event)
				}
			}
			result
		}
		return list ?: newEmptyList()
	}

	/**
	 * The action's own keys are written first, and the message-specific keys go into the same
	 * root. Where both use one key, the later write wins: for example, Keys.VALUE from encodeAck
	 * replaces the LaunchRenbeza action string.
	 */
	override fun toPayloadDefaults(mid: MessageId?, record: MessageRecord?, info: ActionArguments<ConfigAction<*>>, model: Any?, p: ProtocolVersion): PersistableBundle {
		return PersistableBundle().also { root ->
			encodeActionInfo(info, root, p)
			when (mid) {
				MessageIds.ERROR_1100  -> {
					// A MessageRecord model is copied field by field into the root. Any other
					// model is written as a store when it is one. An ActionCarrier also adds its
					// partner terminal id as the source.
					val source = model as? MessageRecord
					if (source != null) {
						root.putValue(Records.Entry.ENTITY, source.entity)
						root.putValue(Records.Entry.MESSAGE_ID, source.messageId?.pack())
						root.putValue(Records.Entry.REQUEST_ID, source.requestIdString())
						root.putValue(Records.Entry.IDENTIFIER, source.identifier)
						root.putValue(Records.Entry.REQUEST_CODE, source.requestCode)
						root.putValue(Records.Entry.CHUNK, source.chunk.toBundle(p))
						root.putValue(Records.Entry.RETRY, source.retry)
						root.putValue(Records.Entry.COMPATIBILITY, source.compatibility?.name)
					} else {
						encodeStore(model as? Store, root, p)
						if (model is ActionCarrier) root.putValue(Keys.Source.SOURCE, model.partnerTerminalId)
					}
				}

				MessageIds.ERROR_1200 -> encodePin(model as? Int, root, p)

				MessageIds.ERROR_3100 -> encodeCredentials(model as? RenbezaCredentials, root, p)

				MessageIds.PAGE_FROM_K, MessageIds.PAGE_FROM_B -> encodeHeader(model as? MessageId, info, root, p)

				MessageIds.PAGE_FROM_N, MessageIds.PAGE_FROM_O -> encodeAck(model, root, p)
			}
		}
	}

	// The encoders below write into root and return a fresh bundle, or null when there was nothing to write.
	fun encodeActionInfo(info: ActionArguments<ConfigAction<*>>, root: PersistableBundle, p: ProtocolVersion) {
		val action = info.action
		// These three actions carry no arguments and leave the root untouched.
		if (action is GetCapabilities || action is GetRuntime || action is ReleaseRenbeza) {
			return
		}
		when (action) {
			is LaunchRenbeza      -> encodeAction(action.action, root, p)
			is ConfigureRenbeza   -> encodeQuery(action.query, root, p)
			is ConfigureAtRenbeza -> encodeQuery(action.query, root, p)
			is GetStore           -> encodeStoreReference(action.storeReference, root, p)
			is GetStores          -> {
				// The linked flag is written only when no query is present. With both set, only
				// the query is sent.
				if (encodeQuery(action.query, root, p) == null) {
					encodeLinked(action.linked, root, p)
				}
			}
			is LoginRenbeza       -> encodeForce(action.force, root, p)
			is LoginAtRenbeza     -> encodeForce(action.force, root, p)
			is GetRenbezaKey      -> encodeKeyType(action.type, root, p)
			else                  -> throw Failures2.raiseFailure(FailureImpl(
					code           = 310,
					detailedCode          = 100,
					message        = "!marshall: $info"
			), null, 1, null)
		}
	}

	/**
	 * Writes the message module, identifier and the arguments' operation into the root. Nothing is
	 * written for a null id.
	 */
	fun encodeHeader(mid: MessageId?, info: ActionArguments<ConfigAction<*>>, root: PersistableBundle, p: ProtocolVersion): PersistableBundle? {
		return mid?.let {
			PersistableBundle().also { _ ->
				root.putValue(Keys.Header.MESSAGE_CLASS, mid.module)
				root.putValue(Keys.Header.MESSAGE_CODE, mid.identifier)
				root.putValue(Keys.Header.OPERATION, info.operation)
			}
		}
	}

	fun decodeArgs(
			action: ConfigAction<*>,
			record: MessageRecord?,
			protocol: ProtocolVersion,
			root: PersistableBundle?): Any? = when (action) {

		is  GetStores -> parseStoreList(root, protocol, record?.compatibility)

		is  GetStore -> action.storeReference.let{ reference ->

			storeOf(root, protocol, log) ?: when{
				// With no reference, the store from the current capabilities is returned, which
				// may be null.
				reference == null     -> capabilities?.store
				// A reference that is not nullable and has no match is a local failure 2400/1071.
				// A nullable reference yields null instead.
				!reference.nullable   -> throw Failures2.raiseFailure(FailureImpl(
						requestId      = record,
						code           = 2400,
						detailedCode          = 1071,
						origin           = Tier.LOCAL,
						message        = "no such store: '${reference.toString(true)}'"
				), null, 1, null)
				else                -> null
			}
		}

		is  ConfigureRenbeza,
		is  ConfigureAtRenbeza  -> storeOf(root, protocol, log)

		is  ReleaseRenbeza,
		is  GetCapabilities     -> capabilities

		is GetRenbezaKey -> parseKey(root, protocol)

		is  LaunchRenbeza,
		is  LoginRenbeza,
		is  LoginAtRenbeza -> root != null && root.getValue<Any>(Keys.VALUE) == true

		is  GetRuntime -> {
			// Anything other than an array under VALUE is treated as absent.
			val values = (if (root != null) root.getValue<Any>(Keys.VALUE) else null) as? Array<*>
			// Fixed to FULL here, so any element whose conversion throws aborts decoding with the
			// path "a[index]".
			val compatibility = Completeness.FULL
			var runtime: Any? = null
			if (values != null) {
				val list = ArrayList<String>(values.size)
				for (index in values.indices) {
					try {
						// Null elements become the text "null" through Kotlin's nullable toString.
						// For example, [1, null] gives ["1", "null"].
						list.add(values[index].toString())
					} catch (e: Throwable) {
						if (compatibility == Completeness.FULL) {
							throw BundleException(protocol, null, "a[$index]", e)
						}
					}
				}
				if (list.isNotEmpty()) {
					runtime = list
				}
			}
			// A missing or empty array yields newEmptyList(), never null.
			runtime ?: newEmptyList<String>()
		}

		else -> throw Failures2.raiseFailure(FailureImpl(
				requestId      = record,
				code           = 310,
				detailedCode          = 100,
				message        = "!unmarshall: $action (${action::class.qualifiedName})"
		), null, 1, null)
	}

	fun encodeCredentials(credentials: RenbezaCredentials?, root: PersistableBundle, p: ProtocolVersion): PersistableBundle? {

		// Credentials whose password is still a LateEncryptedPassword are rejected as local
		// failure 310/40 before anything is written to the root.
		if(credentials is UsernamePassword && credentials.password is LateEncryptedPassword) throw Failures2.raiseFailure(FailureImpl(
				code           = 310,
				detailedCode          = 40,
				origin           = Tier.LOCAL
		), null, 1, null)

		return credentials?.let {

			PersistableBundle().also {

				// Only UsernamePassword is written. Other credential types produce an empty
				// returned bundle and no keys in the root.
				when(credentials){

					is UsernamePassword -> {

						root.putValue(Keys.Credentials.USERNAME, credentials.username.copyAndWipeChars(true))
						root.putValue(Keys.Credentials.PASSWORD, credentials.password.password.copyAndWipeInts(true))
						root.putValue(Keys.Credentials.UNLOCK_TOKEN, credentials.unlockToken?.let { token -> token.copyAndWipeChars(true) })
						// The key name is sent only when the password is an EncryptedPassword;
						// otherwise the key is written with null.
						root.putValue(Keys.RenbezaKeys.NAME, (credentials.password as? EncryptedPassword)?.name)
					}
				}
			}
		}
	}

	fun encodeStore(store: Store?, root: PersistableBundle, p: ProtocolVersion): PersistableBundle? {
		return store?.let {
			PersistableBundle().also{

				root.putValue(Keys.Store.ID, store.id.toString())
				root.putValue(Keys.Store.PARTNER_ID, store.partnerId)
				root.putValue(Keys.Store.NAME, store.name)
				root.putValue(Keys.Store.ADDRESS, store.address)
				root.putValue(Keys.Store.ZIP, store.zip)
				root.putValue(Keys.Store.CITY, store.city)
				root.putValue(Keys.Store.COUNTRY, store.country.alpha2)
				root.putValue(Keys.Store.PHONE, store.phone)
				root.putValue(Keys.Store.REGISTRATION, store.businessRegistrationNumber)
				root.putValue(Keys.Store.TIMEZONE, store.timeZone?.id)
				// True only for an AcquirerTerminalBase whose defaulted flag is set. Any other
				// Store writes false.
				root.putValue(Keys.Store.DEFAULTED, (store as? AcquirerTerminalBase)?.defaulted == true)

				// From protocol20 onward, all acquirer stores go into one nested bundle keyed by
				// index. Older protocols get just the single acquirer store id.
				if(p >= protocol20) {

					val acquirerStores = store.acquirerStores
					val volume = PersistableBundle()
					// Read before any entries are added, so the difference below counts only keys
					// added by the loop.
					val chunkSize = volume.size()
					acquirerStores?.forEachIndexed { index, acquirerStore ->
						volume.putNestedBundle(index, encodeAcquirerStore(acquirerStore))
					}
					val chunk = (acquirerStores as? ChunkedList2<*>)?.chunk

					// The "s" count that parseStoreList reads first is written here when chunk
					// data is present.
					if(chunk != null || chunkSize > 0) volume.putNamedValue("s", volume.size() - chunkSize)
					chunk.toBundle(p, volume)

					root.putValue(Keys.Store.ACQUIRER_STORES, volume)

				} else {

					root.putValue(Keys.Store.ACQUIRER_STORE_ID, store.acquirerStoreId)
				}
			}
		}
	}

	/**
	 * When out is given, the fields are written into it and it is returned; otherwise a new bundle
	 * is used. Only a null store returns null.
	 */
	fun encodeAcquirerStore(acquirerStore: AcquirerStore?, out: PersistableBundle? = null): PersistableBundle? {
		return acquirerStore?.let {
			(out ?: PersistableBundle()).also{ bundle ->
				bundle.putValue(Keys.Acquirer.PROCESSOR, acquirerStore.processor?.name)
				bundle.putValue(Keys.Acquirer.STORE_ID, acquirerStore.acquirerStoreId)
				// True only for a DefaultAcquirerStore reporting isDefaulted(); every other store
				// writes false.
				bundle.putValue(Keys.Acquirer.DEFAULTED, (acquirerStore as? DefaultAcquirerStore)?.isDefaulted() == true)
			}
		}
	}

	fun encodeKeyType(keyType: RenbezaKeyType?, root: PersistableBundle, p: ProtocolVersion): PersistableBundle? {
		return keyType?.let {
			PersistableBundle().also{
				root.putValue(Keys.RenbezaKeys.TYPE, keyType.toString())
			}
		}
	}

	fun encodePin(pin: Int?, root: PersistableBundle, p: ProtocolVersion): PersistableBundle? {
		return pin?.let {
			PersistableBundle().also{

				root.putValue(Keys.Store.PIN, pin)
			}
		}
	}

	fun encodeLinked(isLinked: Boolean?, root: PersistableBundle, p: ProtocolVersion): PersistableBundle? {
		return isLinked?.let {
			PersistableBundle().also{

				root.putValue(Keys.Store.LINKED, isLinked)
			}
		}
	}

	fun encodeQuery(query: String?, root: PersistableBundle, p: ProtocolVersion): PersistableBundle? {
		return query?.let {
			PersistableBundle().also{

				root.putValue(Keys.Store.QUERY, query)
			}
		}
	}


	/**
	 * Unlike the other encoders, the flag cannot be null, so FORCE is always written, including
	 * false.
	 */
	fun encodeForce(isForce: Boolean, root: PersistableBundle, p: ProtocolVersion): PersistableBundle {
		return PersistableBundle().also{

			root.putValue(Keys.Credentials.FORCE, isForce)
		}
	}

	fun encodeAck(ack: Any?, root: PersistableBundle, p: ProtocolVersion): PersistableBundle {
		// A missing acknowledgement is sent as false, so VALUE is always present after this call.
		val value = ack ?: false
		return PersistableBundle().also{

			root.putValue(Keys.VALUE, value)
		}
	}

	fun encodeStoreReference(reference: StoreReference<*>?, root: PersistableBundle, p: ProtocolVersion): PersistableBundle? {
		return reference?.let {
			PersistableBundle().also{

				if (p >= protocol20) {

					// A STORE reference is sent as that store's id with type STORE_ID. Every other
					// type is sent unchanged.
					val (value, type) = if (reference.type == StoreReferenceType.STORE) {
						(reference.reference as Store).id to StoreReferenceType.STORE_ID
					} else {
						reference.reference to reference.type
					}
					root.putValue(Keys.StoreRef.VALUE, value)
					root.putValue(Keys.StoreRef.TYPE, type.name)
				}else{

					// Older protocols have no typed reference field. Both ids are looked up from
					// the reference and written, and the one that does not apply is written as
					// null.
					root.putValue(Keys.Store.ACQUIRER_STORE_ID, reference.reference(StoreReferenceType.ACQUIRER_STORE_ID)?.toString())
					root.putValue(Keys.Store.ID, reference.reference(StoreReferenceType.STORE_ID)?.toString())
				}
			}
		}
	}

	/**
	 * Writes the launch action string under VALUE, the same key encodeAck uses.
	 */
	fun encodeAction(action: String?, root: PersistableBundle, p: ProtocolVersion): PersistableBundle? {
		return action?.let {
			PersistableBundle().also{

				root.putValue(Keys.VALUE, action)
			}
		}
	}

}
