package com.example.hamdeltv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class ActorsAdapter(
    private val actors: List<ActorModel>,
    private val onClick: (ActorModel, Int) -> Unit
) : RecyclerView.Adapter<ActorsAdapter.ActorViewHolder>() {

    class ActorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgActor: ImageView = itemView.findViewById(R.id.imgActor)
        val txtActorName: TextView = itemView.findViewById(R.id.txtActorName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActorViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_actor, parent, false)
        return ActorViewHolder(view)
    }

    override fun onBindViewHolder(holder: ActorViewHolder, position: Int) {
        val actor = actors[position]
        holder.txtActorName.text = actor.name ?: ""

        val image = actor.getSafeImage()
        if (image.isNotEmpty()) {
            Glide.with(holder.itemView.context).load(image).apply(RequestOptions.circleCropTransform()).into(holder.imgActor)
        } else {
            // A recycled holder would otherwise keep the previous actor's photo.
            Glide.with(holder.itemView.context).clear(holder.imgActor)
        }

        holder.itemView.setOnClickListener { onClick(actor, position) }
    }

    override fun getItemCount(): Int = actors.size
}
