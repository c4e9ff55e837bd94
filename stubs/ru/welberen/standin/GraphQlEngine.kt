// Stand-in for the portal's GraphQL executor: graphql-java running stubs/schema.graphqls, with the JSON
// and Upload scalars, errors shaped the way SimpleGraphQl reads them (message + extensions.code), and
// the request bodies the app sends (JSON, or multipart per graphql-multipart-request-spec).
package ru.welberen.standin

import com.fasterxml.jackson.databind.ObjectMapper
import graphql.ExecutionInput
import graphql.ExecutionResult
import graphql.GraphQL
import graphql.GraphQLContext
import graphql.GraphqlErrorBuilder
import graphql.execution.CoercedVariables
import graphql.execution.DataFetcherExceptionHandler
import graphql.execution.DataFetcherExceptionHandlerParameters
import graphql.execution.DataFetcherExceptionHandlerResult
import graphql.language.ArrayValue
import graphql.language.BooleanValue
import graphql.language.EnumValue
import graphql.language.FloatValue
import graphql.language.IntValue
import graphql.language.NullValue
import graphql.language.ObjectValue
import graphql.language.StringValue
import graphql.language.Value
import graphql.language.VariableReference
import graphql.schema.Coercing
import graphql.schema.CoercingParseLiteralException
import graphql.schema.CoercingParseValueException
import graphql.schema.CoercingSerializeException
import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment
import graphql.schema.GraphQLScalarType
import graphql.schema.idl.RuntimeWiring
import graphql.schema.idl.SchemaGenerator
import graphql.schema.idl.SchemaParser
import graphql.schema.idl.TypeRuntimeWiring
import java.io.File
import java.util.Locale
import java.util.concurrent.CompletableFuture
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okio.Buffer

val JSON = ObjectMapper()

/** A file part of a multipart request, the value of an `Upload` variable. */
class Upload(val filename: String, val contentType: String, val bytes: ByteArray)

/** Thrown by a resolver: becomes a GraphQL error with [message] and `extensions.code` = [code]. */
class GqlError(message: String, val code: String = "BAD_USER_INPUT") : RuntimeException(message)

private const val CALLER = "caller"

/** A required (non-null in the schema) argument. */
fun <T : Any> DataFetchingEnvironment.arg(name: String): T = getArgument<T>(name) ?: throw GqlError("Нет аргумента $name")

/** The signed-in user who sent the request; UNAUTHENTICATED when there was no bearer token. */
fun DataFetchingEnvironment.caller(): User =
    graphQlContext.get<User?>(CALLER) ?: throw GqlError("Требуется авторизация", "UNAUTHENTICATED")

/** The caller, who must be the user named by the `userId` argument. */
fun DataFetchingEnvironment.self(): User {
    val me = caller()
    if (getArgument<String>("userId") != me.id) throw GqlError("Нет доступа к чужой учётной записи", "FORBIDDEN")
    return me
}

/** One area of the portal's resolvers: its Query and Mutation fields, and the fields of its own types. */
interface Resolvers {
    val queries: Map<String, DataFetcher<*>>
    val mutations: Map<String, DataFetcher<*>>
    val types: Map<String, Map<String, DataFetcher<*>>> get() = emptyMap()
}

class GraphQlEngine(schemaFile: File, fetchers: Map<String, Map<String, DataFetcher<*>>>) {
    private val graphQL: GraphQL

    init {
        val wiring = RuntimeWiring.newRuntimeWiring().scalar(jsonScalar).scalar(uploadScalar)
        fetchers.forEach { (type, fields) -> wiring.type(TypeRuntimeWiring.newTypeWiring(type).dataFetchers(fields)) }
        val schema = SchemaGenerator().makeExecutableSchema(SchemaParser().parse(schemaFile), wiring.build())
        graphQL = GraphQL.newGraphQL(schema).defaultDataFetcherExceptionHandler(ErrorShaper).build()
    }

    /** Runs one operation for [caller] (null: no bearer); [context] adds entries for the resolvers. */
    fun execute(query: String, variables: Map<String, Any?>, caller: User?, context: Map<String, Any> = emptyMap()): ExecutionResult {
        val ctx = HashMap(context)
        if (caller != null) ctx[CALLER] = caller
        return graphQL.execute(ExecutionInput.newExecutionInput().query(query).variables(variables).graphQLContext(ctx).build())
    }

    private object ErrorShaper : DataFetcherExceptionHandler {
        override fun handleException(p: DataFetcherExceptionHandlerParameters): CompletableFuture<DataFetcherExceptionHandlerResult> {
            val e = p.exception
            val (message, code) = if (e is GqlError) e.message.orEmpty() to e.code else {
                e.printStackTrace()
                "Внутренняя ошибка сервера: $e" to "INTERNAL_SERVER_ERROR"
            }
            val error = GraphqlErrorBuilder.newError(p.dataFetchingEnvironment)
                .message(message).extensions(mapOf("code" to code)).build()
            return CompletableFuture.completedFuture(DataFetcherExceptionHandlerResult.newResult(error).build())
        }
    }
}

/** `{query, variables}` of a POST /graphql body, JSON or multipart with the files put in the variables. */
fun parseGraphQlRequest(contentType: String?, body: Buffer): Pair<String, Map<String, Any?>> {
    val operations: Map<String, Any?>
    if (contentType?.startsWith("multipart/", ignoreCase = true) == true) {
        val boundary = contentType.toMediaType().parameter("boundary") ?: throw IllegalArgumentException("no boundary")
        var ops: Map<String, Any?>? = null
        var map: Map<String, Any?> = emptyMap()
        val files = HashMap<String, Upload>()
        MultipartReader(body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("""(?:^|;)\s*name="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: continue
                when (name) {
                    "operations" -> ops = readMap(part.body.readUtf8())
                    "map" -> map = readMap(part.body.readUtf8())
                    else -> files[name] = Upload(
                        Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: name,
                        part.headers["Content-Type"] ?: "application/octet-stream",
                        part.body.readByteArray(),
                    )
                }
            }
        }
        operations = ops ?: throw IllegalArgumentException("no operations part")
        for ((key, paths) in map) for (path in paths as List<*>) putAt(operations, (path as String).split('.'), files[key])
    } else {
        operations = readMap(body.readUtf8())
    }
    val query = operations["query"] as? String ?: throw IllegalArgumentException("no query")
    @Suppress("UNCHECKED_CAST")
    return query to (operations["variables"] as? Map<String, Any?> ?: emptyMap())
}

@Suppress("UNCHECKED_CAST")
private fun readMap(text: String) = JSON.readValue(text, Map::class.java) as Map<String, Any?>

/** Sets the value at a path such as `variables.files.1` inside parsed JSON (maps and lists). */
@Suppress("UNCHECKED_CAST")
private fun putAt(root: Any?, path: List<String>, value: Any?) {
    var node = root
    for (key in path.dropLast(1)) node = if (node is Map<*, *>) node[key] else (node as List<*>)[key.toInt()]
    val last = path.last()
    if (node is MutableMap<*, *>) (node as MutableMap<String, Any?>)[last] = value
    else (node as MutableList<Any?>)[last.toInt()] = value
}

private val jsonScalar = GraphQLScalarType.newScalar().name("JSON").coercing(object : Coercing<Any, Any> {
    override fun serialize(value: Any, ctx: GraphQLContext, locale: Locale): Any = value
    override fun parseValue(value: Any, ctx: GraphQLContext, locale: Locale): Any = value
    override fun parseLiteral(value: Value<*>, vars: CoercedVariables, ctx: GraphQLContext, locale: Locale): Any? =
        literal(value, vars)

    private fun literal(v: Value<*>, vars: CoercedVariables): Any? = when (v) {
        is StringValue -> v.value
        is IntValue -> v.value
        is FloatValue -> v.value
        is BooleanValue -> v.isValue
        is EnumValue -> v.name
        is NullValue -> null
        is ArrayValue -> v.values.map { literal(it, vars) }
        is ObjectValue -> v.objectFields.associate { it.name to literal(it.value, vars) }
        is VariableReference -> vars[v.name]
        else -> throw CoercingParseLiteralException("not a JSON value: $v")
    }
}).build()

private val uploadScalar = GraphQLScalarType.newScalar().name("Upload").coercing(object : Coercing<Upload, Any> {
    override fun serialize(value: Any, ctx: GraphQLContext, locale: Locale): Any =
        throw CoercingSerializeException("Upload is an input type")
    override fun parseValue(value: Any, ctx: GraphQLContext, locale: Locale): Upload =
        value as? Upload ?: throw CoercingParseValueException("Ожидается файл (multipart)")
    override fun parseLiteral(value: Value<*>, vars: CoercedVariables, ctx: GraphQLContext, locale: Locale): Upload =
        throw CoercingParseLiteralException("Ожидается файл (multipart)")
}).build()
